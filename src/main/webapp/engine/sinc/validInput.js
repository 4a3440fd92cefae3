// Checks and submit functions the compiled edit and query forms call.
function limitStringLenth(name, codeObj, obj, len) {
	if (obj != null && obj.value.length > len) { alert(name + " \u7684\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7 " + len); obj.focus(); return false; }
	return true;
}
function isNumber(name, codeObj, obj, isFloat, len) {
	if (obj != null && obj.value != "" && (isNaN(obj.value) || (isFloat == 0 && obj.value.indexOf(".") != -1))) {
		alert(name + " \u5fc5\u987b\u662f\u6570\u5b57"); obj.focus(); return false;
	}
	return true;
}
function confirmSubmit(form) {
	if (typeof(validInput) == "function" && !validInput()) return;
	form.submit();
}
function confirmDelete(form) {
	if (!confirm("\u786e\u8ba4\u5220\u9664\u5417\uff1f")) return;
	form.action_Type.value = "2";
	form.submit();
}
function doQueryAction() {
	return typeof(validInput) != "function" || validInput();
}
function querySubmit(button) {
	var form = document.forms["frm_Edit_" + button.id.substring("button_query_".length)];
	if (doQueryAction()) form.submit();
}
