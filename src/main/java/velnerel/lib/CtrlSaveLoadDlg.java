/*
 * Builds a popup for picking a file to load or save. It wraps a CtrlSaveLoad list and routes that
 * list's callbacks to the abstract OnLoad/OnSave/OnCancel hooks that a subclass supplies. In save
 * mode it also adds a name editor, a save button and a new-folder button. Every confirmation or
 * error prompt follows one pattern: saveChildren, add a CtrlMessageDlg, recalcLayout, then
 * restoreChildren when the prompt is answered. recalcLayout checks whether the list child is
 * present to tell the normal layout from a prompt that fills the whole area.
 */
package velnerel.lib;

import java.io.File;

import velnerel.game.wjc.Misc;
import velnerel.game.wjc.R;

public abstract class CtrlSaveLoadDlg extends CtrlPopup {
	CtrlSaveLoad ctrlSaveLoad = null;
	String strDefault;

	public abstract void OnLoad(File loadfile);
	public abstract void OnSave(File file);
	public abstract void OnCancel();

	CtrlButton ctrlCancel;
	CtrlEdit ctrlFileName;
	static final int ID_CANCEL = 1;
	static final int ID_LIST = 2;
	static final int ID_FILENAME = 3;
	static final int ID_SAVEAS = 4;
	static final int ID_FOLDER = 5;
	/**
	 * Number of 32-pixel button slots that OnPaint cuts from the right of the title frame: 1 for
	 * cancel alone, 2 once save mode adds the folder button.
	 */
	int nCmds = 1;

	/**
	 * The list is created before createDlg runs, so its callbacks can fire while ctrlCancel and
	 * ctrlFileName are still null; the callbacks below guard against that.
	 */
	public CtrlSaveLoadDlg(boolean bSave, String strDefault, String initialFolder) {
		this.strDefault = strDefault;
		ctrlSaveLoad = new CtrlSaveLoad( bSave, initialFolder ){
			public void OnSave(File saveFile, boolean bOverWrite)
			{
				// SaveFile.bModified is set on both the overwrite and the plain save path, and
				// also on delete below.
				SaveFile.bModified = true;
				if ( bOverWrite ){
					CtrlSaveLoadDlg.this.OnOverWrite( saveFile );
				}else{
					CtrlSaveLoadDlg.this.OnSave( saveFile );
				}
			}
			public void OnLoad(File loadfile){ CtrlSaveLoadDlg.this.OnLoad( loadfile ); }
			// Keeps the cancel icon in step with what the cancel click does: a close icon at the
			// root, where clicking cancels the dialog, and a revert icon inside a subfolder, where
			// clicking goes back.
			void OnDirectoryOpen( File dir )
			{
				if ( ctrlCancel == null ) return;

				ctrlCancel.setDrawable( GameView.mContext.getResources().getDrawable( isRoot() ?
								android.R.drawable.ic_menu_close_clear_cancel :
								android.R.drawable.ic_menu_revert
								) );
				ctrlCancel.invalidate();
			}
			public void OnDelete(File file){ SaveFile.bModified = true; CtrlSaveLoadDlg.this.OnDelete( file ); }
			public void OnError(String strMsg){ CtrlSaveLoadDlg.this.OnError( strMsg ); }
			// A long press on a file copies its decoded name into the name field. Folders are
			// ignored, and nothing happens in load mode because ctrlFileName is only created for
			// saving.
			public void OnLongClick(File file)
			{
				if ( ctrlFileName == null ) return;
				if ( file == null || !file.isFile() ) return;
				ctrlFileName.setText( getDecodedFileName( file ));
				ctrlFileName.invalidate();
			}
		};
		// Without a storage root no controls are built, and only the error prompt is added. Its OK
		// leads straight to OnCancel.
		if ( ctrlSaveLoad.root == null ){
			OnError("Error: Unavailable Storage");
			return;
		}

		createDlg(bSave);
	}
	void createDlg(boolean bSave)
	{
		addChild( ctrlCancel = new CtrlButton( GameView.mContext.getResources().getDrawable( android.R.drawable.ic_menu_close_clear_cancel ), null, false )
						.registerClickHandler( new CtrlButton.ClickHandler(){
									public void onClick(CtrlBase ctrl)
									{
										if ( ctrlSaveLoad.isRoot() ){
											OnCancel();
										}else{
											ctrlSaveLoad.back();
										}
									}
								})).setID( ID_CANCEL );
		addChild( ctrlSaveLoad ).setID( ID_LIST );
		nCmds = 1;
		if ( !bSave ) return;

		// An existing editor is reused, so text already typed survives a repeated createDlg.
		if ( ctrlFileName == null )
			ctrlFileName = new CtrlEdit( strDefault, 32 );
		ctrlFileName.bShadow = false;
		ctrlFileName.strHint = Misc.getString(R.string.sld_setfilename);
		ctrlFileName.setFontSize(12);
		addChild( ctrlFileName ).setID( ID_FILENAME );
		addChild( new CtrlButton( GameView.mContext.getResources().getDrawable( android.R.drawable.ic_menu_save ), Misc.getString(R.string.csl_save), false )
						.registerClickHandler( new CtrlButton.ClickHandler(){
							public void onClick(CtrlBase ctrl)
							{
								// An empty name shows the hint as a brief message instead of
								// attempting a save.
								if ( ctrlFileName.strTitle == null || ctrlFileName.strTitle.length() == 0 ){
									GameView.showBriefMsg( ctrlFileName.strHint );
									return;
								}
								ctrlSaveLoad.OnSaveAs( ctrlFileName.strTitle );
							}
						})).setID( ID_SAVEAS );
		addChild( new CtrlButton( png.loadImageAsDrawable("imgCommon", 19), null, false )
						.registerClickHandler( new CtrlButton.ClickHandler(){
							public void onClick(CtrlBase ctrl)
							{
								OnFolderCreate();
							}
						})).setID( ID_FOLDER );
		nCmds = 2;
	}

	/**
	 * A null input string closes nothing; it stacks a second message prompt over the first, and
	 * that prompt's OK restores the children.
	 */
	public void OnFolderCreate()
	{
		saveChildren();
		addChild( new CtrlMessageDlg( Misc.getString(R.string.sld_setflodername), Misc.getString(R.string.sld_newfolder), 32, CtrlMessageDlg.BTN_OKCANCEL ){
			public void OnCancel(){ CtrlSaveLoadDlg.this.restoreChildren(); }
			public void OnOK()
			{
				String inputString = getInputString();
				if ( inputString != null ){
					CtrlSaveLoadDlg.this.restoreChildren();
					ctrlSaveLoad.createPath( inputString );
				}else{
					CtrlSaveLoadDlg.this.saveChildren();
					addChild( new CtrlMessageDlg( Misc.getString(R.string.sld_setflodername), CtrlMessageDlg.BTN_OK ){
						public void OnOK(){ CtrlSaveLoadDlg.this.restoreChildren(); }
					});
					CtrlSaveLoadDlg.this.recalcLayout();
				}
			}
		});
		recalcLayout();
	}

	/**
	 * Shared by OnOverWrite and OnDelete so that the prompt's OK acts on the file it asked about.
	 * A later prompt replaces it.
	 */
	File _owFile;
	public void OnOverWrite( File file )
	{
		_owFile = file;
		saveChildren();
		addChild( new CtrlMessageDlg( "'"+CtrlSaveLoad.getDecodedFileName(file) + Misc.getString(R.string.sld_overwrite), CtrlMessageDlg.BTN_OKCANCEL ){
			public void OnOK()
			{
				CtrlSaveLoadDlg.this.restoreChildren();
				CtrlSaveLoadDlg.this.OnSave( _owFile );
			}
			public void OnCancel(){ CtrlSaveLoadDlg.this.restoreChildren(); }
		});
		recalcLayout();
	}

	public void OnDelete( File file )
	{
		_owFile = file;
		saveChildren();
		addChild( new CtrlMessageDlg( "'"+CtrlSaveLoad.getDecodedFileName(file) + "' " + Misc.getString(R.string.sld_delete), CtrlMessageDlg.BTN_OKCANCEL ){
			public void OnOK()
			{
				CtrlSaveLoadDlg.this.restoreChildren();
				ctrlSaveLoad.deleteFile( _owFile );
			}
			public void OnCancel(){ CtrlSaveLoadDlg.this.restoreChildren(); }
		});
		recalcLayout();
	}

	/**
	 * Confirming the error also cancels the whole dialog.
	 */
	public void OnError( String strMsg )
	{
		saveChildren();
		addChild( new CtrlMessageDlg( strMsg, CtrlMessageDlg.BTN_OK ) {
							public void OnOK()
							{
								CtrlSaveLoadDlg.this.restoreChildren();
								CtrlSaveLoadDlg.this.OnCancel();
							}
						});
		recalcLayout();
	}


	/**
	 * Rows are laid out from the edges inward. For width 200 and height 300: cancel sits at x 165,
	 * the folder button at x 134, and the name field at y 271 with width 95, with save at x 100.
	 * The list then gets y 36 and height 234, so it ends just above the name row.
	 */
	public void recalcLayout()
	{
		int pw = width - 8;
		int ph = height - 8;

		if ( getChildByID( ID_LIST ) == null ){
			// With no list present (a prompt is showing, or storage is unavailable), the remaining
			// child fills the area.
			child.setBounds( 0, 0, width, height );
			invalidate();
		}else{
			getChildByID( ID_CANCEL ).setBounds( pw+4-31, 4, 30, 30 );
			CtrlBase ctrlCreatefolder = getChildByID( ID_FOLDER );
			if ( ctrlCreatefolder != null ) ctrlCreatefolder.setBounds( pw+4-62, 4, 30, 30 );
			ph -= (30+2);

			CtrlBase ctrlFileName = getChildByID( ID_FILENAME );
			if ( ctrlFileName != null ){
				ctrlFileName.setBounds( 4, ph+36-25, pw+4-101, 24 );
				getChildByID( ID_SAVEAS ).setBounds( pw+4-96, ph+36-25, 95, 24 );
				ph -= (24+2);
			}

			getChildByID( ID_LIST ).setBounds( 4, 36, pw, ph );
		}
		super.recalcLayout();
	}

	public void OnPaint(Graphics g)
	{
		if ( getChildByID( ID_LIST ) != null ){
			g.setColor( 0 );
			g.fillRoundRect( 1f, 1f, width-3, height-3, 5f, 5f );
			g.setColor( 0xFF952B );
			g.drawRoundRect( 1, 1, width-3, height-3, 5, 5 );
			// The title frame stops before the command buttons. For example, width 200 with nCmds
			// 2 gives a frame 127 wide.
			g.drawRoundRect( 4, 4, (width-9)-nCmds*32, 30, 3, 3 );
			g.setFontColor( 0xFF952B, 0xFFFFFFFF );
			g.drawString( strTitle, 8f, 19f, 6 );
		}
	}
}
