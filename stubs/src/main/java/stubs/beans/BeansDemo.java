// Example for the drag-and-drop beans, not a stand-in: one window of the host stand-in's client with
// the two beans' components, each made by its factory with the host's client access. A script reaches them as
// elements.files and elements.mails, and they call its onDrop and onOmit; it runs until the window is closed.
// Usage: BeansDemo script.js [settings.properties]
package stubs.beans;

import com.servoy.j2db.plugins.IClientPluginAccess;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.galsavex.servoy.beans.dnd.DnDFileBean;
import net.galsavex.servoy.beans.dnd.outlook.DnDOutlookBean;
import stubs.host.Host;

public class BeansDemo
{
	public static void main(String[] args) throws Exception
	{
		Host host = Host.start(args);
		DnDFileBean files = new DnDFileBean();
		DnDOutlookBean mails = new DnDOutlookBean();
		JFrame frame = new JFrame("DnD beans");
		frame.getContentPane().setLayout(new GridLayout(1, 2));
		for (DnDFileBean bean : new DnDFileBean[] { files, mails })
		{
			bean.setOnDrop("onDrop");
			bean.setOnOmit("onOmit");
			Component c = (Component)bean.getBeanInstance(IClientPluginAccess.CLIENT, host.getAccess(), null);
			host.addElement(bean == files ? "files" : "mails", c);
			JPanel box = new JPanel(new GridLayout(1, 1));
			box.setBorder(BorderFactory.createTitledBorder(bean.getClass().getSimpleName()));
			box.add(c);
			frame.getContentPane().add(box);
		}
		final CountDownLatch closed = new CountDownLatch(1);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				closed.countDown();
			}
		});
		frame.setSize(700, 360);
		frame.setVisible(true);
		// keeps the host serving the beans' callbacks until the window is closed
		host.getAccess().getExecutor().execute(() -> {
			try
			{
				closed.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		Host.runAndExit(host, args[0]);
	}
}
