package org.dornenor.simphy.utilities;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Makes a component accept files dragged onto it and passes them to a listener. Drops that carry
 * no file list are rejected.
 */
public class FileDropTarget extends DropTargetAdapter {

	/**
	 * Receives the files dropped on the component.
	 */
	public interface Listener {
		void filesDropped(File[] files);
	}

	private final Listener listener;

	public FileDropTarget(Component component, Listener listener) {
		this.listener = listener;
		new DropTarget(component, DnDConstants.ACTION_COPY, this, true);
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		Transferable transferable = event.getTransferable();
		if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			listener.filesDropped(files.toArray(new File[0]));
			event.dropComplete(true);
		} catch (Exception e) {
			e.printStackTrace();
			event.dropComplete(false);
		}
	}
}
