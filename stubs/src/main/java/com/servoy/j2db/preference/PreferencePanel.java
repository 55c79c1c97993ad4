// Stand-in for the host's API: a panel of the preferences dialog.
package com.servoy.j2db.preference;

import javax.swing.JPanel;

public abstract class PreferencePanel extends JPanel
{
}
