<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The licensed product: name, edition and version. --%>
var LicensedProduct = {
  name: "${actionBean.productName}",
  edition: "${actionBean.productEdition}",
  version: ${actionBean.productVersionJson}
};
