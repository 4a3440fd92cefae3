// Paging and line deletion of the list systemquery.jsp shows (sorting: scriptForView.js).
function calculateGoPage(page) {
	document.frmQuery.currentPage.value = page;
	document.frmQuery.submit();
}
function calculatePrevPage(page) { calculateGoPage(parseInt(page, 10) - 1); }
function calculateNextPage(page) { calculateGoPage(parseInt(page, 10) + 1); }
function deleteLine(index, formName, ids, showMessage) {
	if (!confirm("\u786e\u8ba4\u5220\u9664\u5417\uff1f")) return;
	var form = document.forms[formName];
	form.fieldAlias.value = index;
	form.ids.value = ids;
	form.action = "deletelinedata.jsp";
	form.submit();
}
