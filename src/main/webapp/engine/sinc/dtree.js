// 项目菜单和代码列表部件的树：new dTree(名称, 图片目录)，每个节点add(id, 父id, html, url, title, target)，
// document.write(树)写出各节点，子节点缩进在父节点下
function dTree(name, imagePath)
{
	this.nodes = [];
}
dTree.prototype.add = function(id, pid, html, url, title, target)
{
	this.nodes.push({ id: id, pid: pid, html: html, url: url, title: title, target: target });
};
dTree.prototype.toString = function()
{
	return this.children(-1, 0);
};
dTree.prototype.children = function(pid, level)
{
	var s = "";
	for(var i = 0; i < this.nodes.length; i++)
	{
		var n = this.nodes[i];
		if(n.pid != pid) continue;
		s += "<div class=\"dTreeNode\" style=\"padding-left:" + level * 16 + "px\">" + (n.url ? "<a href=\"" + n.url + "\""
			+ (n.title ? " title=\"" + n.title + "\"" : "") + (n.target ? " target=\"" + n.target + "\"" : "") + ">" + n.html + "</a>" : n.html)
			+ "</div>" + this.children(n.id, level + 1);
	}
	return s;
};
