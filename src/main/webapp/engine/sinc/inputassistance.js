// Code assistance of the compiled forms: the codes of a code list (the XML file BuildXml.pfm wrote, named by the
// page's <xml id="Assias_<main alias>_<alias>" src="assistance/...xml">) offered under the field as it is typed.
var __assisLists = {};
// the [code, name] items of an XML code list (its <Element code="...">name</Element> rows; formcode.js reads formcode.jsp's so)
function __codeItems(url) {
	var r = new XMLHttpRequest(), items = [];
	r.open("GET", url, false);
	r.send(null);
	var e = r.responseXML == null ? [] : r.responseXML.getElementsByTagName("Element");
	for (var i = 0; i < e.length; i++) items.push([e[i].getAttribute("code"), e[i].textContent]);
	return items;
}
function __assisItems(xml) {
	var url = xml.getAttribute("src");
	if (__assisLists[url] == null) __assisLists[url] = __codeItems(url);
	return __assisLists[url];
}
// puts the list under the field
function __placeUnder(div, obj) {
	var t = obj.offsetHeight, l = 0;
	for (var p = obj; p != null; p = p.offsetParent) { t += p.offsetTop; l += p.offsetLeft; }
	div.style.top = t + "px";
	div.style.left = l + "px";
}
function __showAssis(items, obj, codeObj, text) {
	var div = document.getElementById("textInputAssistance");
	div.innerHTML = "";
	for (var i = 0; i < items.length; i++)
		if (text == "" || items[i][0].indexOf(text) == 0 || items[i][1].indexOf(text) != -1) __assisRow(div, obj, codeObj, items[i]);
	__placeUnder(div, obj);
	div.style.display = div.firstChild == null ? "none" : "";
}
function __assisRow(div, obj, codeObj, item) {
	var row = document.createElement("div");
	row.style.cursor = "pointer";
	row.appendChild(document.createTextNode(item[0] + " " + item[1]));
	row.onclick = function () {
		obj.value = item[1];
		if (codeObj != null) codeObj.value = item[0];
		div.style.display = "none";
	};
	div.appendChild(row);
}
// the field gets the item's name, its code field (<name>_code) the code
function setInputAssis(xml, obj, codeObj) {
	if (xml != null) __showAssis(__assisItems(xml), obj, codeObj, "");
}
function getInputAssis(xml, obj, codeObj) {
	if (xml == null) return;
	var items = __assisItems(xml);
	if (codeObj != null) codeObj.value = "";
	for (var i = 0; i < items.length && codeObj != null; i++) if (items[i][1] == obj.value) codeObj.value = items[i][0];
	__showAssis(items, obj, codeObj, obj.value);
}
// the same in the rows of the multi-row detail component: the code field follows the field
function __unfixCode(obj) {
	var c = obj.nextSibling;
	return c != null && c.name == obj.name + "_code" ? c : null;
}
function setUnfixAssis(alias, obj) { setInputAssis(document.getElementById("Assias_" + alias.replace(".", "_")), obj, __unfixCode(obj)); }
function getUnfixAssis(alias, obj) { getInputAssis(document.getElementById("Assias_" + alias.replace(".", "_")), obj, __unfixCode(obj)); }
// a select of a code field: the list's items, the one of the record's value selected
function initSelElementByValue(xml, obj, value, isCode) {
	var items = xml == null ? [] : __assisItems(xml);
	for (var i = 0; i < items.length; i++) {
		var v = isCode ? items[i][0] : items[i][1];
		obj.options[obj.options.length] = new Option(items[i][1], v, false, v == value);
	}
}
// the same in the data-binding mode: the value is the record's (validInput.js's __bindRecord)
function initSelElement(xml, obj, src, fld, isCode) { initSelElementByValue(xml, obj, __bindRecord(src)[fld], isCode); }
// a click elsewhere closes the list (the fields stop their own clicks)
function doClick() {
	var div = document.getElementById("textInputAssistance");
	if (div != null) div.style.display = "none";
}
document.addEventListener("click", doClick);
