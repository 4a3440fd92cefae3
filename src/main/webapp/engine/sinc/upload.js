// Attachment list functions the attachment component calls.
function setDeleteSeqIds(oriId, listId, seqIds) {
	var list = document.getElementById(listId), kept = ",", removed = "", ids = seqIds == "" ? [] : seqIds.split(",");
	for (var i = 0; i < list.options.length; i++) kept += list.options[i].value.split(",")[2] + ",";
	for (var i = 0; i < ids.length; i++)
		if (kept.indexOf("," + ids[i] + ",") == -1) removed += (removed == "" ? "" : ",") + ids[i];
	document.getElementById(oriId).value = removed;
}
function removeFile(list, delForm, name) {
	if (list.selectedIndex < 0) return;
	var v = list.options[list.selectedIndex].value.split(",");
	list.remove(list.selectedIndex);
	if (v[2] == "") { // not saved yet: drop it from txt_<name> and delete the uploaded file
		var txt = document.getElementById("txt_" + name), files = txt.value.split("\r\n\r\n"), left = [];
		for (var i = 0; i < files.length; i++) if (files[i].indexOf("/" + v[3] + ",") == -1) left.push(files[i]);
		txt.value = left.join("\r\n\r\n");
		delForm.fileName.value = v[3];
		delForm.submit();
	}
}
