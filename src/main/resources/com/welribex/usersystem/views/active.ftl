<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Account activation</title></head>
<body>
<#if error??><p class="error">${error}</p><#else><p class="message">${message!}</p></#if>
</body>
</html>
