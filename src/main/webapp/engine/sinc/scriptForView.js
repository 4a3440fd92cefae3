// 检索列表(数据列表部件、systemquery.jsp、publishlist.jsp)的翻页、排序和选行：列表的表单(frmQuery、frmQuery_<部件>)
// 带currentPage / otherSortField再次提交
function goPage(formName, page)
{
	var form = document.forms[formName];
	form.currentPage.value = page;
	form.submit();
}
// 设计的分页中输入到<表单>_inputNum的页号
function goPage1(formName)
{
	var page = parseInt(document.getElementById(formName + "_inputNum").value, 10);
	if(!isNaN(page)) goPage(formName, page);
}
// frmQuery上用reSort(别名[, 1])，部件的表单上用reSort(表单名, 别名[, 1])；1为降序，从第1页起
function reSort(formName, alias, desc)
{
	if(typeof(alias) != "string")
	{
		desc = alias;
		alias = formName;
		formName = "frmQuery";
	}
	var form = document.forms[formName];
	form.otherSortField.value = alias + (desc == 1 ? " desc" : "");
	if(form.currentPage != null) form.currentPage.value = 1;
	form.submit();
}
var __selectedRow = null;
function setSelectedRow(row)
{
	if(__selectedRow != null) __selectedRow.style.background = "";
	__selectedRow = row;
	row.style.background = "#C8DCF0";
}
