<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The application settings, values by key. --%>
var ApplicationConfig = ${actionBean.entriesJson};
