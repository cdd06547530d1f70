/*
 * Sorts a list of working files into those to revert and those to add, then runs the revert step
 * before a deferred add. It stops at the first response that carries an APIException and returns
 * that response. The constructors only record the binary flag. The change package, interactivity
 * and subproject settings come from inherited state of WFTrackCommandBase. A null return means
 * nothing failed or there was nothing to do.
 */
package com.oblevan.api.commands;

import com.oblevan.api.CmdRunnerCreator;
import com.oblevan.api.commands.ide.WorkingFile;
import com.oblevan.api.commands.ide.WorkingFileList;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

import java.util.Iterator;

/**
 * <code>WFTrackNewFile</code> is invoked to handle the action that the user
 * wants each working file to be created as a member of the Integrity project.
 * Please note that this command only works for applicable files and is to be
 * used only along with <code>WFTrackCommandBase</code>
 */
class WFTrackNewFile extends WFTrackCommandBase {

	/**
	 * Passed to the add command through setBinary. It stays false when the single-argument
	 * constructor is used.
	 */
	private boolean binary;
	
    /**
     * Creates a WFTrackNewFile object with the session.
     * Not valid to be used except via WFTrackCommandBase
     * @param session This refers to the <code>CmdRunnerCreator</code> object [non-null]
     * @param binary whether the files are added as binary
     * @param neverExpandKeywords ignored
     * @throws APIException If the connection is invalid
     */
    WFTrackNewFile(CmdRunnerCreator session, boolean binary, boolean neverExpandKeywords) throws APIException {
        // neverExpandKeywords is dropped here, and no field keeps it.
        this(session, binary);
    }
    
    WFTrackNewFile(CmdRunnerCreator session, boolean binary) throws APIException {
    	super(session);
    	this.binary = binary;
    }
    
	WFTrackNewFile(CmdRunnerCreator session) throws APIException {
		this(session,false);
	}

    /**
     * Call the si add command for the applicable files
     * @see com.oblevan.api.commands.WFTrackCommandBase#execute(com.oblevan.api.commands.ide.WorkingFileList)
     */
    protected Response execute(WorkingFileList workingFiles) throws APIException {
        // Files land in at most one of these two lists, and most files land in neither.
        WorkingFileList toBeAdded = new WorkingFileList();
        WorkingFileList toBeReverted = new WorkingFileList();
        for (Iterator<WorkingFile> iWorkingFiles = workingFiles.iterator(); iWorkingFiles.hasNext();) {
            WorkingFile wf = iWorkingFiles.next();
            /**
             * Combine all the applicable files.
             */
            if (wf.isInSandboxDir() && !wf.isSandbox() && !wf.isAdded()) {
                // For example, a controlled, dropped file that is not a former member goes to the
                // revert list. An unmember file that is not controlled goes to the add list. A
                // member that is not dropped goes nowhere.
                if ( wf.isControlled() && !wf.isFormerMember() && wf.isDropped() ) {
                    toBeReverted.add(wf);
                } else {
                    if (!wf.isMember()) {
                        toBeAdded.add(wf);
                    }
                }
            }
        }
        // Reverting runs first, so a failed revert prevents the add from being attempted at all.
        if (!toBeReverted.isEmpty()) {
            Response r = revertDeferred(toBeReverted);
            // verify the response
            if (r != null && r.getAPIException() != null) {
                return r;
            }
        }
        Response[] response = null;
        if (!toBeAdded.isEmpty()) {
            /**
             * Call the SIAdd command
             */
            SIAddCommand siAdd = new SIAddCommand(getCmdRunnerCreator());
            siAdd.setDeferred(true);
            siAdd.setCpid(cpid);
            siAdd.setNoimIssueCP(noimIssueCP);
            siAdd.setBinary(binary);
            siAdd.setCloseCP(false);
            siAdd.setAllowCreateSubs(allowCreateSubs);
            // runApiCommand returns an array. Only the first response carrying an exception is
            // reported, and any later failures are not inspected.
            response = runApiCommand(siAdd, toBeAdded, interactive);
            for ( int j = 0; j < response.length; j++ ) {
                if ( response[j] != null && response[j].getAPIException() != null ) {
                    // return the response
                    return response[j];
                }
            }
        }
        return null;
    }
}
