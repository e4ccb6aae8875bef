<p>Hello ${user.nickName!user.userName},</p>
<p>a new password for <b>${user.userName}</b> was asked for on ${date?datetime}.
To set it, use token <b>${token.id}</b> with check code <b>${token.checkCode}</b> at ${hostUrl}
before ${token.expireDate?datetime}.</p>
