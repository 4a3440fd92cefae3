// The menu of the code edit list component (editStyle 6): new Assistance(name, callback[, width, height]); setBasePara names
// the template and component (tid, cid) whose codes formcode.jsp answers; createMenu(field) opens the menu from the form
// field, and a click on a code calls the callback with its name and code. It reads the list with inputassistance.js,
// which every compiled form links.
function Assistance(name, fn, w, h) { this.name = name; this.fn = fn; this.w = w; this.h = h; }
Assistance.prototype.setBasePara = function (para) { this.para = para; };
Assistance.prototype.createMenu = function (field) {
	var a = this, obj = document.getElementById(field), div = document.createElement("div");
	div.id = this.name + "_menu";
	div.style.cssText = "display:none;position:absolute;overflow:auto;background:#FFFFFF;border:1px solid #808080;cursor:pointer;";
	if (this.w) div.style.width = this.w + "px";
	if (this.h) div.style.height = this.h + "px";
	document.body.appendChild(div);
	document.addEventListener("click", function () { div.style.display = "none"; });
	obj.addEventListener("click", function (e) {
		e.stopPropagation();
		if (div.firstChild == null) {
			var items = __codeItems("formcode.jsp?" + a.para);
			for (var i = 0; i < items.length; i++) a.addItem(div, items[i][1], items[i][0]);
		}
		__placeUnder(div, obj);
		div.style.display = "";
	});
};
Assistance.prototype.addItem = function (div, n, v) {
	var fn = this.fn, row = document.createElement("div");
	row.appendChild(document.createTextNode(n));
	row.onclick = function () { window[fn](n, v); div.style.display = "none"; };
	div.appendChild(row);
};
