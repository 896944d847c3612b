<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The licensed product features: values by feature ID, by feature set ID. --%>
var LicensedProductFeatures = ${actionBean.featureSetsJson};
