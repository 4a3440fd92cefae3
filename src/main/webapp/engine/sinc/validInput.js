// Checks and submit functions the compiled edit and query forms call.
function isNotBlank(name, codeObj, obj) {
	if (codeObj != null && codeObj.value != null && codeObj.value.replace(/\s/g, "") == "") {
		alert(name + " \u4e0d\u80fd\u4e3a\u7a7a"); try { obj.focus(); } catch (e) {} return false;
	}
	return true;
}
function isChecked(name, obj) {
	if (obj == null) return true;
	if (obj.length == null) obj = [obj];
	for (var i = 0; i < obj.length; i++) if (obj[i].checked) return true;
	alert(name + " \u5fc5\u987b\u9009\u62e9"); return false;
}
function isDateFormat(name, codeObj, obj) {
	var v = codeObj == null ? "" : codeObj.value, m = /^(\d{4})[-\/](\d{1,2})[-\/](\d{1,2})(\s+\d{1,2}:\d{1,2}(:\d{1,2})?)?$/.exec(v), d = m ? new Date(m[1], m[2] - 1, m[3]) : null;
	if (v == "" || d != null && d.getMonth() == m[2] - 1 && d.getDate() == m[3]) return true;
	alert(name + " \u65e5\u671f\u683c\u5f0f\u4e0d\u6b63\u786e(yyyy-mm-dd)"); try { obj.focus(); } catch (e) {} return false;
}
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
// the element whose event runs (the unique check's onblur handlers)
function __getEvent() {
	var e = window.event || __getEvent.caller.arguments[0];
	return e.srcElement || e.target;
}
// asks uniquecheck.jsp whether the value is in the database already; a value found there stops the submit
var __notUnique = [];
function uniquecheck(obj, tid, fid, name) {
	var r = new XMLHttpRequest();
	r.open("GET", "uniquecheck.jsp?tid=" + tid + "&fid=" + fid + "&v=" + encodeURIComponent(obj.value), false);
	r.send(null);
	var msg = r.responseText.replace(/^\s+|\s+$/g, "");
	for (var i = __notUnique.length - 1; i >= 0; i--) if (__notUnique[i][0] == obj) __notUnique.splice(i, 1);
	if (msg == "") return true;
	__notUnique.push([obj, obj.value, name + " " + msg]);
	alert(name + " " + msg); return false;
}
function getSelectValue(obj) { return obj == null || obj.selectedIndex < 0 ? "" : obj.options[obj.selectedIndex].value; }
function getSelectText(obj) { return obj == null || obj.selectedIndex < 0 ? "" : obj.options[obj.selectedIndex].text; }
function getRadioCheckedValue(obj) {
	if (obj == null) return "";
	if (obj.length == null) obj = [obj];
	for (var i = 0, v = []; i < obj.length; i++) if (obj[i].checked) v.push(obj[i].value);
	return v.join(",");
}
function toFloat(v) { v = parseFloat(v); return isNaN(v) ? 0 : v; }
function enabledButton(id) { var b = document.getElementById("button_query_" + id); if (b != null) b.disabled = false; }
function __forbidReSubmit() { for (var i = 0, b = document.getElementsByTagName("input"); i < b.length; i++) if (b[i].type == "button") b[i].disabled = true; }
function confirmSubmit(form) {
	for (var i = 0; i < __notUnique.length; i++)
		if (__notUnique[i][0].value == __notUnique[i][1]) { alert(__notUnique[i][2]); __notUnique[i][0].focus(); return; }
	if (typeof(validInput) == "function" && !validInput()) return;
	if (typeof(__changeElementValues) == "function") __changeElementValues();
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
