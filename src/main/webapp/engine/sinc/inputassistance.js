// 编译后表单的输入辅助：代码表(BuildXml.pfm写出的XML文件，由页面的<xml id="Assias_<主表别名>_<别名>" src="assistance/...xml">指出)
// 的代码在输入时显示在字段下
var __assisLists = {};
// 同步取url的应答
function __syncGet(url)
{
	var r = new XMLHttpRequest();
	r.open("GET", url, false);
	r.send(null);
	return r;
}
// XML代码表的[代码, 名称]项(其<Element code="...">名称</Element>行；formcode.js读formcode.jsp的也如此)
function __codeItems(url)
{
	var x = __syncGet(url).responseXML;
	var e = x == null ? [] : x.getElementsByTagName("Element");
	var items = [];
	for(var i = 0; i < e.length; i++)
		items.push([e[i].getAttribute("code"), e[i].textContent]);
	return items;
}
function __assisItems(xml)
{
	var url = xml.getAttribute("src");
	if(__assisLists[url] == null) __assisLists[url] = __codeItems(url);
	return __assisLists[url];
}
// 把列表放在字段下
function __placeUnder(div, obj)
{
	var t = obj.offsetHeight;
	var l = 0;
	for(var p = obj; p != null; p = p.offsetParent)
	{
		t += p.offsetTop;
		l += p.offsetLeft;
	}
	div.style.top = t + "px";
	div.style.left = l + "px";
}
function __showAssis(items, obj, codeObj, text)
{
	var div = document.getElementById("textInputAssistance");
	div.innerHTML = "";
	for(var i = 0; i < items.length; i++)
		if(text == "" || items[i][0].indexOf(text) == 0 || items[i][1].indexOf(text) != -1) __assisRow(div, obj, codeObj, items[i]);
	__placeUnder(div, obj);
	div.style.display = div.firstChild == null ? "none" : "";
	document.onclick = doClick;
}
function __assisRow(div, obj, codeObj, item)
{
	var row = document.createElement("div");
	row.style.cursor = "pointer";
	row.appendChild(document.createTextNode(item[0] + " " + item[1]));
	row.onclick = function()
	{
		obj.value = item[1];
		if(codeObj != null) codeObj.value = item[0];
		div.style.display = "none";
	};
	div.appendChild(row);
}
// 字段得到项的名称，其代码字段(<名称>_code)得到代码
function setInputAssis(xml, obj, codeObj)
{
	if(xml != null) __showAssis(__assisItems(xml), obj, codeObj, "");
}
function getInputAssis(xml, obj, codeObj)
{
	if(xml == null) return;
	var items = __assisItems(xml);
	if(codeObj != null) codeObj.value = "";
	for(var i = 0; i < items.length && codeObj != null; i++)
		if(items[i][1] == obj.value) codeObj.value = items[i][0];
	__showAssis(items, obj, codeObj, obj.value);
}
// 多行明细部件的行中也如此：代码字段紧跟在字段后
function __unfixCode(obj)
{
	var c = obj.nextSibling;
	return c != null && c.name == obj.name + "_code" ? c : null;
}
function setUnfixAssis(alias, obj)
{
	setInputAssis(document.getElementById("Assias_" + alias.replace(".", "_")), obj, __unfixCode(obj));
}
function getUnfixAssis(alias, obj)
{
	getInputAssis(document.getElementById("Assias_" + alias.replace(".", "_")), obj, __unfixCode(obj));
}
// 代码字段的下拉框：列出代码表的项，选中记录的值所在的项
function initSelElementByValue(xml, obj, value, isCode)
{
	var items = xml == null ? [] : __assisItems(xml);
	for(var i = 0; i < items.length; i++)
	{
		var v = isCode ? items[i][0] : items[i][1];
		obj.options[obj.options.length] = new Option(items[i][1], v, false, v == value);
	}
}
// 数据绑定方式下也如此：值取自记录(validInput.js的__bindRecord)
function initSelElement(xml, obj, src, fld, isCode)
{
	initSelElementByValue(xml, obj, __bindRecord(src)[fld], isCode);
}
// 点页面别处关闭列表(字段不上传自己的点击)
function doClick()
{
	var div = document.getElementById("textInputAssistance");
	if(div != null) div.style.display = "none";
}
