<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The configuration entries, values by key. --%>
var Config = ${actionBean.entriesJson};
