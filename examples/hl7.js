// Run: see README (the HL7 peer stand-in listens on 127.0.0.1:2575)
var hl7 = plugins.hl7;
hl7.server = '127.0.0.1';
hl7.port = 2575;
hl7.timeout = 5000;
hl7.retries = 3;
application.output('version ' + hl7.getVersion());
var reply = hl7.sendAndRetrieve('MSH|^~\\&|APP|CLINIC|LAB|HOSP|20240101120000||ADT^A01|MSG00001|P|2.3\nPID|1||12345||DOE^JOHN');
application.output(reply.replace(/\r/g, '\n'));
try {
	hl7.server = '';
	hl7.sendAndRetrieve('MSH|^~\\&|APP|CLINIC|LAB|HOSP|20240101120000||ADT^A01|MSG00002|P|2.3');
} catch (e) {
	application.output('error: ' + e.javaException.message);
	hl7.server = '127.0.0.1';
}
function hl7_response(msg, ex) {
	application.output(ex ? 'callback error: ' + ex.message : 'callback reply:\n' + msg.replace(/\r/g, '\n'));
}
hl7.sendAndRetrieve('MSH|^~\\&|APP|CLINIC|LAB|HOSP|20240101120000||ORU^R01|MSG00003|P|2.3', hl7_response);
