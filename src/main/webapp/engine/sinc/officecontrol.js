// Office文档部件：NTKO浏览器控件无法取得，故其链接在给定大小的窗口中打开office/下的普通上传页面(editoffice.jsp保存上传的文档)
function showFileEditPage(url, width, height)
{
	window.open(url, "_blank", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
}
