// systemquery.jsp、publishlist.jsp所示列表的翻页和删除行(翻页用scriptForView.js的goPage，排序也在其中)
function calculateGoPage(page)
{
	goPage("frmQuery", page);
}
function calculatePrevPage(page)
{
	goPage("frmQuery", parseInt(page, 10) - 1);
}
function calculateNextPage(page)
{
	goPage("frmQuery", parseInt(page, 10) + 1);
}
function deleteLine(index, formName, ids, showMessage)
{
	if(!confirm("\u786e\u8ba4\u5220\u9664\u5417\uff1f")) return;
	var form = document.forms[formName];
	form.fieldAlias.value = index;
	form.ids.value = ids;
	form.action = "deletelinedata.jsp";
	form.submit();
}
