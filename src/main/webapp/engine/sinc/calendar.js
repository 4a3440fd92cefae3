// 日期字段($sys.date、$sys.time、$sys.time1)的日历：字段下显示其日期所在的月份，点某日写入yyyy-mm-dd
// (type为1时加上当前时间hh:mm:ss，为2时加上hh:mm)；用inputassistance.js的__placeUnder定位
function calendar(obj, type)
{
	var div = document.getElementById("__calendar");
	if(div == null)
	{
		div = document.createElement("div");
		div.id = "__calendar";
		div.style.cssText = "position:absolute;background:#FFFFFF;border:1px solid #808080;padding:3px;font-size:12px";
		document.body.appendChild(div);
	}
	var m = /^(\d{4})[-\/](\d{1,2})/.exec(obj.value);
	var d = m ? new Date(m[1], m[2] - 1, 1) : new Date();
	__calendarMonth(div, obj, type || 0, d.getFullYear(), d.getMonth());
	__placeUnder(div, obj);
	div.style.display = "";
}
function __two(n)
{
	return n < 10 ? "0" + n : "" + n;
}
function __calendarLink(parent, text, fn)
{
	var a = document.createElement("a");
	a.href = "javascript:void(0)";
	a.style.cssText = "display:inline-block;width:22px;text-align:right";
	a.appendChild(document.createTextNode(text));
	a.onclick = function()
	{
		fn();
		return false;
	};
	parent.appendChild(a);
}
function __calendarMonth(div, obj, type, y, mo)
{
	var first = new Date(y, mo, 1);
	var days = new Date(y, mo + 1, 0).getDate();
	y = first.getFullYear();
	mo = first.getMonth();
	div.innerHTML = "";
	__calendarLink(div, "<", function()
	{
		__calendarMonth(div, obj, type, y, mo - 1);
	});
	div.appendChild(document.createTextNode(" " + y + "-" + __two(mo + 1) + " "));
	__calendarLink(div, ">", function()
	{
		__calendarMonth(div, obj, type, y, mo + 1);
	});
	__calendarLink(div, "\u00d7", function()
	{
		div.style.display = "none";
	});
	div.appendChild(document.createElement("br"));
	for(var i = 0; i < first.getDay(); i++)
		div.appendChild(document.createElement("span")).style.cssText = "display:inline-block;width:22px";
	for(var day = 1; day <= days; day++)
	{
		__calendarDay(div, obj, type, y + "-" + __two(mo + 1) + "-" + __two(day), day);
		if((first.getDay() + day) % 7 == 0) div.appendChild(document.createElement("br"));
	}
}
function __calendarDay(div, obj, type, date, day)
{
	__calendarLink(div, "" + day, function()
	{
		var now = new Date();
		var time = " " + __two(now.getHours()) + ":" + __two(now.getMinutes());
		obj.value = date + (type == 1 ? time + ":" + __two(now.getSeconds()) : type == 2 ? time : "");
		div.style.display = "none";
	});
}
