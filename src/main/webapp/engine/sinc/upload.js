// 附件部件调用的附件列表函数
function setDeleteSeqIds(oriId, listId, seqIds)
{
	var list = document.getElementById(listId);
	var kept = ",";
	var removed = "";
	var ids = seqIds == "" ? [] : seqIds.split(",");
	for(var i = 0; i < list.options.length; i++)
		kept += list.options[i].value.split(",")[2] + ",";
	for(var i = 0; i < ids.length; i++)
		if(kept.indexOf("," + ids[i] + ",") == -1) removed += (removed == "" ? "" : ",") + ids[i];
	document.getElementById(oriId).value = removed;
}
function removeFile(list, delForm, name)
{
	if(list.selectedIndex < 0) return;
	var v = list.options[list.selectedIndex].value.split(",");
	list.remove(list.selectedIndex);
	// 尚未保存：从txt_<名称>中去掉它，并删除上传的文件
	if(v[2] == "")
	{
		var txt = document.getElementById("txt_" + name);
		var files = txt.value.split("\r\n\r\n");
		var left = [];
		for(var i = 0; i < files.length; i++)
			if(files[i].indexOf("/" + v[3] + ",") == -1) left.push(files[i]);
		txt.value = left.join("\r\n\r\n");
		delForm.fileName.value = v[3];
		delForm.submit();
	}
}
