// 编译后的编辑和检索表单调用的校验和提交函数
function isNotBlank(name, codeObj, obj)
{
	if(codeObj != null && codeObj.value != null && codeObj.value.replace(/\s/g, "") == "")
	{
		alert(name + " \u4e0d\u80fd\u4e3a\u7a7a");
		try
		{
			obj.focus();
		}
		catch(e){}
		return false;
	}
	return true;
}
function isChecked(name, obj)
{
	if(obj == null) return true;
	if(obj.length == null) obj = [obj];
	for(var i = 0; i < obj.length; i++)
		if(obj[i].checked) return true;
	alert(name + " \u5fc5\u987b\u9009\u62e9");
	return false;
}
function isDateFormat(name, codeObj, obj)
{
	var v = codeObj == null ? "" : codeObj.value;
	var m = /^(\d{4})[-\/](\d{1,2})[-\/](\d{1,2})(\s+\d{1,2}:\d{1,2}(:\d{1,2})?)?$/.exec(v);
	var d = m ? new Date(m[1], m[2] - 1, m[3]) : null;
	if(v == "" || d != null && d.getMonth() == m[2] - 1 && d.getDate() == m[3]) return true;
	alert(name + " \u65e5\u671f\u683c\u5f0f\u4e0d\u6b63\u786e(yyyy-mm-dd)");
	try
	{
		obj.focus();
	}
	catch(e){}
	return false;
}
function limitStringLenth(name, codeObj, obj, len)
{
	if(obj != null && obj.value.length > len)
	{
		alert(name + " \u7684\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7 " + len);
		obj.focus();
		return false;
	}
	return true;
}
// len为字段的长度减去小数位数，即整数部分的位数
function isNumber(name, codeObj, obj, isFloat, len)
{
	if(obj != null && obj.value != "" && (isNaN(obj.value) || (isFloat == 0 && obj.value.indexOf(".") != -1)))
	{
		alert(name + " \u5fc5\u987b\u662f\u6570\u5b57");
		obj.focus();
		return false;
	}
	if(obj != null && obj.value.split(".")[0].replace(/^\s*[-+]?0*/, "").length > len)
	{
		alert(name + " \u7684\u6574\u6570\u4f4d\u6570\u4e0d\u80fd\u8d85\u8fc7 " + len);
		obj.focus();
		return false;
	}
	return true;
}
// 事件所在的元素(唯一性校验的onblur函数用)
function __getEvent()
{
	var e = window.event || __getEvent.caller.arguments[0];
	return e.srcElement || e.target;
}
// 问uniquecheck.jsp数据库中是否已有该值，已有则提交停止
var __notUnique = [];
function uniquecheck(obj, tid, fid, name)
{
	var msg = __syncGet("uniquecheck.jsp?tid=" + tid + "&fid=" + fid + "&v=" + encodeURIComponent(obj.value)).responseText.replace(/^\s+|\s+$/g, "");
	for(var i = __notUnique.length - 1; i >= 0; i--)
		if(__notUnique[i][0] == obj) __notUnique.splice(i, 1);
	if(msg == "") return true;
	__notUnique.push([obj, obj.value, name + " " + msg]);
	alert(name + " " + msg);
	return false;
}
function getSelectValue(obj)
{
	return obj == null || obj.selectedIndex < 0 ? "" : obj.options[obj.selectedIndex].value;
}
function getSelectText(obj)
{
	return obj == null || obj.selectedIndex < 0 ? "" : obj.options[obj.selectedIndex].text;
}
function getRadioCheckedValue(obj)
{
	if(obj == null) return "";
	if(obj.length == null) obj = [obj];
	for(var i = 0, v = []; i < obj.length; i++)
		if(obj[i].checked) v.push(obj[i].value);
	return v.join(",");
}
function toFloat(v)
{
	v = parseFloat(v);
	return isNaN(v) ? 0 : v;
}
function enabledButton(id)
{
	var b = document.getElementById("button_query_" + id);
	if(b != null) b.disabled = false;
}
function __forbidReSubmit()
{
	for(var i = 0, b = document.getElementsByTagName("input"); i < b.length; i++)
		if(b[i].type == "button") b[i].disabled = true;
}
// validSave、saveAction、validDelete、deleteAction、initPrint也由框架模板(FrameTemplateParser)的按钮对框架中的页面调用，表单即其编辑表单
function __editForm()
{
	for(var i = 0; i < document.forms.length; i++)
		if(document.forms[i].name.indexOf("frm_Edit_") == 0) return document.forms[i];
}
function validSave()
{
	for(var i = 0; i < __notUnique.length; i++)
	{
		if(__notUnique[i][0].value == __notUnique[i][1])
		{
			alert(__notUnique[i][2]);
			__notUnique[i][0].focus();
			return false;
		}
	}
	return typeof(validInput) != "function" || validInput();
}
function saveAction(form)
{
	if(typeof(__changeElementValues) == "function") __changeElementValues();
	(form || __editForm()).submit();
}
function confirmSubmit(form)
{
	if(validSave()) saveAction(form);
}
// 表单在编辑一条记录时才有记录可删
function validDelete()
{
	var form = __editForm();
	if(form != null && form.action_Type != null && form.action_Type.value == "1") return true;
	alert("\u6ca1\u6709\u53ef\u5220\u9664\u7684\u8bb0\u5f55");
	return false;
}
function deleteAction(form)
{
	form = form || __editForm();
	form.action_Type.value = "2";
	form.submit();
}
function confirmDelete(form)
{
	if(confirm("\u786e\u8ba4\u5220\u9664\u5417\uff1f")) deleteAction(form);
}
function initPrint()
{
	window.print();
}
// 数据绑定方式(bindMode)：页面的<xml id="bind_N" src="getresult.jsp?...">指出记录，其各列(<表别名>_<字段>)填入
// dataFld(属性，或页面脚本设的特性)指向它们的字段；字段填好前隐藏保存按钮
function __bindRecord(src)
{
	var xml = document.getElementById(src.replace("#", ""));
	var rec = {};
	if(xml == null) return rec;
	if(xml.record == null)
	{
		var x = __syncGet(xml.getAttribute("src")).responseXML;
		var row = x == null ? null : x.getElementsByTagName("record")[0];
		for(var c = row == null ? null : row.firstChild; c != null; c = c.nextSibling)
			if(c.nodeType == 1) rec[c.nodeName] = c.textContent;
		xml.record = rec;
	}
	return xml.record;
}
function __submitButtons(display)
{
	for(var i = 0, b = document.getElementsByTagName("input"); i < b.length; i++)
		if(/^confirmSubmit\(/.test(b[i].getAttribute("onclick"))) b[i].style.display = display;
}
function hideSubmitButton()
{
	__submitButtons("none");
}
function initPage()
{
	var bind = document.querySelector("xml[id^=bind_]");
	for(var i = 0, e = document.querySelectorAll("input,select,textarea"); i < e.length; i++)
	{
		var fld = e[i].dataFld || e[i].getAttribute("datafld");
		var src = e[i].dataSrc || e[i].getAttribute("datasrc") || (bind ? bind.id : "");
		var v = __bindRecord(src)[fld];
		if(v == null || e[i].type == "file") continue;
		if(e[i].type == "checkbox" || e[i].type == "radio") e[i].checked = ("," + v + ",").indexOf("," + e[i].value + ",") != -1;
		else e[i].value = v;
	}
	__submitButtons("");
}
function doQueryAction()
{
	return typeof(validInput) != "function" || validInput();
}
function querySubmit(button)
{
	var form = document.forms["frm_Edit_" + button.id.substring("button_query_".length)];
	if(doQueryAction()) form.submit();
}
