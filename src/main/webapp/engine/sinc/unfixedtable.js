// Rows of the multi-row detail component (<tr editRow="<component>">): the add image puts an empty row after its
// row; the delete image removes its row and lists the row's sequence value in <component>_DeleteRow.
function __editRow(obj) {
	while (obj != null && (obj.tagName != "TR" || obj.getAttribute("editRow") == null)) obj = obj.parentNode;
	return obj;
}
// numbers the rows again and runs the component's <component>_OnInsertRow / _OnDeleteRow
function __editRowsChanged(name, handler) {
	for (var i = 0, n = document.querySelectorAll("span[id='" + name + "_Sequence']"); i < n.length; i++) n[i].innerHTML = i + 1;
	if (typeof(window[name + handler]) == "function") window[name + handler]();
}
// empties the fields of a row, keeping the hidden values that tie it to the main record
function __clearRow(row, name) {
	for (var i = 0, e = row.getElementsByTagName("*"); i < e.length; i++) {
		if (e[i].type == "checkbox" || e[i].type == "radio") e[i].checked = false;
		else if (/^(INPUT|SELECT|TEXTAREA)$/.test(e[i].tagName) && (e[i].type != "hidden" || e[i].name == name + "_SeqField" || /_code$/.test(e[i].name)))
			e[i].value = "";
		if (e[i].id == name + "_status") e[i].innerHTML = "";
	}
}
function insertNewRow(img) {
	var row = __editRow(img), copy = row.cloneNode(true);
	__clearRow(copy, row.getAttribute("editRow"));
	row.parentNode.insertBefore(copy, row.nextSibling);
	__editRowsChanged(row.getAttribute("editRow"), "_OnInsertRow");
}
function deleteRow(img) {
	var row = __editRow(img), name = row.getAttribute("editRow"), seq = null, del = document.getElementsByName(name + "_DeleteRow")[0];
	for (var i = 0, e = row.getElementsByTagName("input"); i < e.length; i++) if (e[i].name == name + "_SeqField") seq = e[i];
	if (seq != null && seq.value != "" && del != null) del.value += (del.value == "" ? "" : "\r\n") + seq.value;
	if (document.querySelectorAll("tr[editRow='" + name + "']").length > 1) row.parentNode.removeChild(row);
	else __clearRow(row, name);
	__editRowsChanged(name, "_OnDeleteRow");
}
