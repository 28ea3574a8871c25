/*
 * Serves look-and-feel settings to the client. The first call builds a transfer object from the
 * visit's frame model and caches it in this instance, and later calls return that same object.
 */
package com.briberia.xadmin.server;

import com.briberia.xadmin.client.LookAndFeelService;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;

public class LookAndFeelServiceImpl extends XAdminService implements
		LookAndFeelService {

	private static final long serialVersionUID = 1L;
	private LookAndFeelTransferObject lookAndFeelTransferObject = null;

	@Override
	public LookAndFeelTransferObject getLookAndFeelTransferObject() {
		if ( lookAndFeelTransferObject == null ) {
			lookAndFeelTransferObject = new LookAndFeelTransferObject(getVisit().getFrameModel());
		}
		return lookAndFeelTransferObject;
	}

}
