// The drop-down menus of the item menu component: ShowMenu(items html, width, colour) shows the items in menuDiv
// under the main item the mouse is on, until the mouse leaves them.
function ShowMenu(items, width, color) {
	var div = document.getElementById("menuDiv"), e = window.event, a = e ? e.srcElement || e.target : null, t = 0, l = 0;
	for (var p = a; p != null; p = p.offsetParent) { t += p.offsetTop; l += p.offsetLeft; }
	div.innerHTML = items;
	div.style.width = width + "px";
	div.style.height = "";
	div.style.background = color || (typeof(subMenuBgColor) == "undefined" ? "#FFFFFF" : subMenuBgColor);
	div.style.top = (t + (a ? a.offsetHeight : 0)) + "px";
	div.style.left = l + "px";
	div.style.visibility = "visible";
	div.onmouseleave = function () { div.style.visibility = "hidden"; };
}
