<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %><%@ page import="com.selnotec.core.json.SelnoTecJsonSerializer, com.selnotec.web.extjs.js.JsMsgAction" %>
<%-- The client's messages in the locale of the request. --%>
var Msg = <%= SelnoTecJsonSerializer.INSTANCE.serializeObject( ( (JsMsgAction) request.getAttribute( "actionBean" ) ).getResources() ) %>;
