<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The configuration properties of the application. --%>
var Properties = ${actionBean.propertiesJson};
