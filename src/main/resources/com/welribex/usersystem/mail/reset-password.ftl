<p>Hello ${user.nickName!user.userName},</p>
<p>the password of <b>${user.userName}</b> was reset on ${date?datetime}. The new password is <b>${newPwd}</b>.</p>
