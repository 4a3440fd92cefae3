// The tree of the item menu and code list components: new dTree(name, image folder), add(id, parent id, html,
// url, title, target) for each node, document.write(tree) writes the nodes indented under their parents.
function dTree(name, imagePath) {
	this.nodes = [];
}
dTree.prototype.add = function (id, pid, html, url, title, target) {
	this.nodes.push({ id: id, pid: pid, html: html, url: url, title: title, target: target });
};
dTree.prototype.toString = function () { return this.children(-1, 0); };
dTree.prototype.children = function (pid, level) {
	var s = "";
	for (var i = 0; i < this.nodes.length; i++) {
		var n = this.nodes[i];
		if (n.pid != pid) continue;
		s += "<div class=\"dTreeNode\" style=\"padding-left:" + level * 16 + "px\">" + (n.url ? "<a href=\"" + n.url + "\""
			+ (n.title ? " title=\"" + n.title + "\"" : "") + (n.target ? " target=\"" + n.target + "\"" : "") + ">" + n.html + "</a>" : n.html)
			+ "</div>" + this.children(n.id, level + 1);
	}
	return s;
};
