// Web client (application.type=5): the page's Run button calls onAction, which opens the upload window;
// the uploaded files come back to received.
function onAction()
{
	plugins.MultiFileUploader.callMultiUpload(received, '/', {width: 500, height: 300});
}

function received(files)
{
	for (var i = 0; i < files.length; i++)
		application.output('received ' + files[i].name + ' (' + files[i].size() + ' bytes) at ' + files[i].absolutePath);
}

application.output('MultiFileUploader ' + plugins.MultiFileUploader.getVersion() + ', upload folder ' + plugins.MultiFileUploader.getUploadFolder());
