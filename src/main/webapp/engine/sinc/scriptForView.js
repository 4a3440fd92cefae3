// Paging, sorting and row selection of the query lists (data list components, systemquery.jsp, publishlist.jsp):
// the list's form (frmQuery, frmQuery_<component>) is posted again with currentPage / otherSortField.
function goPage(formName, page) {
	var form = document.forms[formName];
	form.currentPage.value = page;
	form.submit();
}
// the page number typed into <form>_inputNum of a designed pagination
function goPage1(formName) {
	var page = parseInt(document.getElementById(formName + "_inputNum").value, 10);
	if (!isNaN(page)) goPage(formName, page);
}
// reSort(alias[, 1]) on frmQuery, reSort(formName, alias[, 1]) on a component's form; 1 sorts descending, from page 1
function reSort(formName, alias, desc) {
	if (typeof(alias) != "string") { desc = alias; alias = formName; formName = "frmQuery"; }
	var form = document.forms[formName];
	form.otherSortField.value = alias + (desc == 1 ? " desc" : "");
	if (form.currentPage != null) form.currentPage.value = 1;
	form.submit();
}
var __selectedRow = null;
function setSelectedRow(row) {
	if (__selectedRow != null) __selectedRow.style.background = "";
	__selectedRow = row;
	row.style.background = "#C8DCF0";
}
