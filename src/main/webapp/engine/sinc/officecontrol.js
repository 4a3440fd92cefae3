// The office document component: the NTKO browser control can't be had, so its links open the plain upload
// pages under office/ (editoffice.jsp saves the uploaded document) in a window of the given size.
function showFileEditPage(url, width, height) {
	window.open(url, "_blank", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
}
