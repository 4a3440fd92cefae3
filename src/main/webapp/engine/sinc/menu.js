// 项目菜单部件的下拉菜单：ShowMenu(各项的html, 宽, 颜色)在menuDiv中把各项显示在鼠标所在的主项下(用inputassistance.js的
// __placeUnder定位)，直到鼠标离开
function ShowMenu(items, width, color)
{
	var div = document.getElementById("menuDiv");
	var e = window.event;
	div.innerHTML = items;
	div.style.width = width + "px";
	div.style.height = "";
	div.style.background = color || (typeof(subMenuBgColor) == "undefined" ? "#FFFFFF" : subMenuBgColor);
	if(e != null) __placeUnder(div, e.srcElement || e.target);
	div.style.visibility = "visible";
	div.onmouseleave = function()
	{
		div.style.visibility = "hidden";
	};
}
