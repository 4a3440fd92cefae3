// 代码编辑列表部件(editStyle 6)的菜单：new Assistance(名称, 回调[, 宽, 高])；setBasePara指出模板和部件(tid, cid)，
// formcode.jsp答其代码；createMenu(字段)由表单字段打开菜单，点某代码即以其名称和代码调用回调。
// 代码表由inputassistance.js读取，每个编译后的表单都引入它。
function Assistance(name, fn, w, h)
{
	this.name = name;
	this.fn = fn;
	this.w = w;
	this.h = h;
}
Assistance.prototype.setBasePara = function(para)
{
	this.para = para;
};
Assistance.prototype.createMenu = function(field)
{
	var a = this;
	var obj = document.getElementById(field);
	var div = document.createElement("div");
	div.id = this.name + "_menu";
	div.style.cssText = "display:none;position:absolute;overflow:auto;background:#FFFFFF;border:1px solid #808080;cursor:pointer;";
	if(this.w) div.style.width = this.w + "px";
	if(this.h) div.style.height = this.h + "px";
	document.body.appendChild(div);
	document.addEventListener("click", function()
	{
		div.style.display = "none";
	});
	obj.addEventListener("click", function(e)
	{
		e.stopPropagation();
		if(div.firstChild == null)
		{
			var items = __codeItems("formcode.jsp?" + a.para);
			for(var i = 0; i < items.length; i++)
				a.addItem(div, items[i][1], items[i][0]);
		}
		__placeUnder(div, obj);
		div.style.display = "";
	});
};
Assistance.prototype.addItem = function(div, n, v)
{
	var fn = this.fn;
	var row = document.createElement("div");
	row.appendChild(document.createTextNode(n));
	row.onclick = function()
	{
		window[fn](n, v);
		div.style.display = "none";
	};
	div.appendChild(row);
};
