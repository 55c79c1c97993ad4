// Run with a display: see README. Press ctrl F5 or F6 in the dialog, then OK; the calls are printed after it.
var keys = plugins.keyListeners;
function onKey(key) {
	application.output('key: ' + key);
}
application.output(keys.addKeyListener('ctrl F5', onKey) + ' ' + keys.addKeyListener('F6', onKey));
Packages.javax.swing.JOptionPane.showMessageDialog(null, 'Press ctrl F5 or F6, then OK');
keys.removeKeyListener('F6');
