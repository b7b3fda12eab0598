<%@ page contentType="text/plain; charset=UTF-8" %><%
	String cookie = null;
	if (request.getCookies() != null) {
		for (Cookie c : request.getCookies()) {
			if ("echo".equals(c.getName())) {
				cookie = c.getValue();
			}
		}
	}
%>q=<%= request.getParameter("q") %>
raw=<%= request.getParameter("raw") %>
header=<%= request.getHeader("X-Echo") %>
cookie=<%= cookie %>
