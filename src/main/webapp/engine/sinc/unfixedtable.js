// 多行明细部件的行(<tr editRow="<部件>">)：增加图标在其行后放一空行；删除图标去掉其行，
// 并把该行的顺序值记入<部件>_DeleteRow
function __editRow(obj)
{
	while(obj != null && (obj.tagName != "TR" || obj.getAttribute("editRow") == null)) obj = obj.parentNode;
	return obj;
}
// 重排行号，并运行部件的<部件>_OnInsertRow / _OnDeleteRow
function __editRowsChanged(name, handler)
{
	for(var i = 0, n = document.querySelectorAll("span[id='" + name + "_Sequence']"); i < n.length; i++)
		n[i].innerHTML = i + 1;
	if(typeof(window[name + handler]) == "function") window[name + handler]();
}
// 清空一行的字段，保留把它与主记录相连的隐藏值
function __clearRow(row, name)
{
	for(var i = 0, e = row.getElementsByTagName("*"); i < e.length; i++)
	{
		if(e[i].type == "checkbox" || e[i].type == "radio") e[i].checked = false;
		else if(/^(INPUT|SELECT|TEXTAREA)$/.test(e[i].tagName) && (e[i].type != "hidden" || e[i].name == name + "_SeqField" || /_code$/.test(e[i].name)))
			e[i].value = "";
		if(e[i].id == name + "_status") e[i].innerHTML = "";
	}
}
function insertNewRow(img)
{
	var row = __editRow(img);
	var copy = row.cloneNode(true);
	__clearRow(copy, row.getAttribute("editRow"));
	row.parentNode.insertBefore(copy, row.nextSibling);
	__editRowsChanged(row.getAttribute("editRow"), "_OnInsertRow");
}
function deleteRow(img)
{
	var row = __editRow(img);
	var name = row.getAttribute("editRow");
	var seq = null;
	var del = document.getElementsByName(name + "_DeleteRow")[0];
	for(var i = 0, e = row.getElementsByTagName("input"); i < e.length; i++)
		if(e[i].name == name + "_SeqField") seq = e[i];
	if(seq != null && seq.value != "" && del != null) del.value += (del.value == "" ? "" : "\r\n") + seq.value;
	if(document.querySelectorAll("tr[editRow='" + name + "']").length > 1) row.parentNode.removeChild(row);
	else __clearRow(row, name);
	__editRowsChanged(name, "_OnDeleteRow");
}
