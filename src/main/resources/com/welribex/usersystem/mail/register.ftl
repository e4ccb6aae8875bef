<p>Hello ${user.nickName!user.userName},</p>
<p>please activate your account <b>${user.userName}</b> by opening
<a href="${hostUrl}/service/rest/us.User/active?token=${token}">${hostUrl}/service/rest/us.User/active?token=${token}</a>.</p>
