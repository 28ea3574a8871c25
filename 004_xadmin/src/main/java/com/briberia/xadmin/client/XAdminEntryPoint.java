/*
 * Starts the admin client by fetching the look and feel, storing it in the shared mediator, then
 * asking whether a session is logged in before building the UI and loading a page. The look and
 * feel must be set first, because loadUI reads its stylesheet name. If the look-and-feel call
 * fails, a default-constructed object is stored instead and the same login check runs.
 */
package com.briberia.xadmin.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.gwtext.client.widgets.MessageBox;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;

/**
 * The entry point of the XAdmin application.
 * 
 */
public class XAdminEntryPoint implements EntryPoint
{

	public void onModuleLoad()
	{
	  
  
		XAdminMediator.getInstance().getLookAndFeelService().getLookAndFeelTransferObject(new AsyncCallback<LookAndFeelTransferObject>()
		{

			public void onSuccess(LookAndFeelTransferObject lookAndFeelTransferObject)
			{
				// Storing this also records its frame model, which the mediator's static
				// frame-model checks read.
				XAdminMediator.getInstance().setLookAndFeel(lookAndFeelTransferObject);
				XAdminMediator.getInstance().getPageContentService().isLoggedIn(new AsyncCallback<Boolean>()
				{
					public void onSuccess(Boolean result)
					{
						XAdminMediator.getInstance().loadUI(result);
						// True selects the status and option page; false selects the login page.
						if (result)
							XAdminMediator.getInstance().loadPage(new StatusAndOptionPageHandler());
						else 
							XAdminMediator.getInstance().loadPage(new LoginPageHandler());
					}
					
					public void onFailure(Throwable caught)
					{
						MessageBox.alert("XAdmin UI could not be loaded");
					}
				});
			}
			
			public void onFailure(Throwable e)
			{
				// A new default object lets loadUI still run when the server call fails.
				XAdminMediator.getInstance().setLookAndFeel(new LookAndFeelTransferObject() );
				XAdminMediator.getInstance().getPageContentService().isLoggedIn(new AsyncCallback<Boolean>()
				{
					public void onSuccess(Boolean result)
					{
						XAdminMediator.getInstance().loadUI(result);
						if (result)
							XAdminMediator.getInstance().loadPage(new StatusAndOptionPageHandler());
						else 
							XAdminMediator.getInstance().loadPage(new LoginPageHandler());
					}
					
					public void onFailure(Throwable caught)
					{
						MessageBox.alert("XAdmin UI could not be loaded");
					}
				});
			
				// This alert is shown right after the login check starts, so it can appear before
				// the UI loads.
				String msg = "Could not get look and feel from server : " + e.getMessage(); 
				MessageBox.alert(msg);
			}
			
		});

		
	}
	


}
