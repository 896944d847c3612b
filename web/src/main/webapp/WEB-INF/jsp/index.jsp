<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>${actionBean.appTitleText}</title>
  ${actionBean.customHeadCode}
  <script type="text/javascript">
    var debugMode = ${actionBean.debugMode}, demoMode = ${actionBean.demoMode};
  </script>
  <script type="text/javascript" src="${pageContext.request.contextPath}${actionBean.extJsLocalePath}"></script>
</head>
<body>
  <div class="app-title">${actionBean.appTitleHtml}</div>
</body>
</html>
