/*
 * Turns a local move or rename of one working file into deferred source-control operations under
 * cpid. execute compares the source file with the target path given through setNewName, which must
 * be called first, and sets flags for revert, drop, add, rename, move, lock and source cleanup.
 * The chosen steps then run in that fixed order, each through a single-file command. The first
 * Response carrying an APIException is returned; otherwise the result is null.
 */
package com.oblevan.api.commands;

import com.oblevan.api.CmdRunnerCreator;
import com.oblevan.api.commands.ide.SandboxInfo;
import com.oblevan.api.commands.ide.WorkingDirectory;
import com.oblevan.api.commands.ide.WorkingDirectoryFactory;
import com.oblevan.api.commands.ide.WorkingFile;
import com.oblevan.api.commands.ide.WorkingFileFactory;
import com.oblevan.api.commands.ide.WorkingFileList;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

import java.io.File;
import java.util.Iterator;

class WFTrackMovedFile
extends WFTrackCommandBase {
    /**
     * Target path; null until setNewName is called, and execute refuses to run without it.
     */
    private File newName = null;

    WFTrackMovedFile(CmdRunnerCreator session) throws APIException {
        super(session);
    }

    @Override
    protected Response execute(WorkingFileList workingFiles) throws APIException {
        // Only one file is accepted per call.
        if (workingFiles.size() > 1) {
            throw new APIException("WFTrackMovedFile command accepts single selection only.");
        }
        if (this.newName == null) {
            throw new APIException("WFTrackMovedFile requires a new name for the file.");
        }
        WorkingFile sourceWF = (WorkingFile)workingFiles.getList().get(0);
        WorkingFile targetWF = WorkingFileFactory.getWorkingFile(this.getCmdRunnerCreator(), this.newName, true);
        // Nothing to track when neither path lies in a working root, or when the target is the
        // file itself.
        if (sourceWF.getWorkingRoot() == null && targetWF.getWorkingRoot() == null) {
            return null;
        }
        if (sourceWF.getFile().equals(this.newName)) {
            return null;
        }
        boolean toBeReverted = false;
        boolean toBeAdded = false;
        boolean toBeDropped = false;
        boolean toBeLocked = false;
        boolean toBeMoved = false;
        boolean toBeRenamed = false;
        boolean cleanUpSrc = false;
        // Taken for a controlled source inside a root, or for any target outside a root; the
        // remaining case, an uncontrolled or out-of-root source moved into a root, only adds the
        // target.
        if (sourceWF.getWorkingRoot() != null && sourceWF.isControlled() || targetWF.getWorkingRoot() == null) {
            // Moving out of every root drops a member, or reverts a pending add.
            if (sourceWF.getWorkingRoot() != null && targetWF.getWorkingRoot() == null) {
                if (sourceWF.isMember()) {
                    toBeDropped = true;
                } else if (sourceWF.isAdded()) {
                    toBeReverted = true;
                }
            } else if (sourceWF.isAdded()) {
                // A pending add is reverted and added again at the target.
                toBeReverted = true;
                toBeAdded = true;
            } else {
                // A name change back to the member's original name is handled by reverting; any
                // other name becomes a deferred rename. For example, member a/X.java kept locally
                // as a/Y.java and moved to a/X.java is only reverted, and relocked if locked or
                // modified.
                if (!sourceWF.getFile().getName().equals(this.newName.getName())) {
                    if (sourceWF.getMemberName().getName().equals(this.newName.getName())) {
                        toBeReverted = true;
                        // A new directory other than the member's also needs a fresh move, after
                        // which the file at the member path is deleted.
                        if (!sourceWF.getMemberName().getParentFile().equals(this.newName.getParentFile())) {
                            toBeMoved = true;
                            cleanUpSrc = true;
                        }
                        if (sourceWF.isLockedByMe() || sourceWF.isModified()) {
                            toBeLocked = true;
                        }
                    } else {
                        toBeRenamed = true;
                    }
                }
                // A directory change back to the member's directory cancels a move planned above;
                // for example, working file b/X.java of member a/X.java moved to a/X.java is just
                // reverted.
                if (!sourceWF.getFile().getParentFile().equals(this.newName.getParentFile())) {
                    if (sourceWF.getMemberName().getParentFile().equals(this.newName.getParentFile())) {
                        if (toBeReverted) {
                            toBeMoved = false;
                        } else {
                            toBeReverted = true;
                            // Without an earlier revert one is planned here, and a member name
                            // that differs from the new name is renamed again, with the
                            // member-path file cleaned up.
                            if (!sourceWF.getMemberName().getName().equals(this.newName.getName())) {
                                toBeRenamed = true;
                                cleanUpSrc = true;
                            }
                            if (sourceWF.isLockedByMe() || sourceWF.isModified()) {
                                toBeLocked = true;
                            }
                        }
                    } else {
                        // Any other directory change becomes a deferred move.
                        toBeMoved = true;
                    }
                }
            }
        } else {
            toBeAdded = true;
        }
        Response response = null;
        // A step whose Response carries an exception ends the call, so later steps are skipped
        // while earlier deferred operations stay in place.
        if (toBeReverted) {
            response = this.revertDeferred(new WorkingFileList(new WorkingFile[]{sourceWF}));
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (toBeDropped) {
            response = this.dropFile(sourceWF);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (toBeAdded) {
            response = this.addFile(targetWF);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (toBeRenamed) {
            // The rename target keeps the member's original directory and takes only the new file
            // name; a directory change is left to the move step.
            String targetName = sourceWF.getMemberName().getParentFile().getAbsolutePath() + File.separatorChar + this.newName.getName();
            response = this.renameFile(sourceWF, targetName);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (toBeMoved) {
            String sandboxPath = this.determineTargetSandboxPath(sourceWF, targetWF);
            response = this.moveFile(sourceWF, targetWF.getFile().getParentFile().getAbsolutePath(), sandboxPath);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (toBeLocked) {
            // The lock is taken on a fresh WorkingFile built for the member path rather than on
            // sourceWF.
            WorkingFile memberWF = WorkingFileFactory.getWorkingFile(this.getCmdRunnerCreator(), sourceWF.getMemberName(), true);
            response = this.lockFile(memberWF);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        // After a move or rename done from the member path, the local copy left at that path is
        // deleted if present.
        if (cleanUpSrc) {
            File file = sourceWF.getMemberName();
            if (file != null && file.exists()) {
                try {
                    file.delete();
                }
                catch (SecurityException sE) {
                    // cleanup of the source file is best-effort
                }
            }
        }
        // Responses of successful steps are not passed back; null means success.
        return null;
    }

    /**
     * Uses the target's own sandbox unless the member's directory differs from the target
     * directory, the target lies outside any root and a preferred root is set. Then it scans the
     * sandboxes of the target directory, breaking on the first related to the preferred root,
     * whose name replaces the default; when none is related, the default stays.
     */
    private String determineTargetSandboxPath(WorkingFile sourceWF, WorkingFile targetWF) throws APIException {
        File targetDir = targetWF.getFile().getParentFile();
        String sandboxPath = targetWF.getSandbox();
        if (!sourceWF.getMemberName().getParentFile().equals(targetDir)) {
            File preferredRoot = this.getPreferredRoot();
            if (targetWF.getWorkingRoot() == null && preferredRoot != null) {
                WorkingDirectory wd = WorkingDirectoryFactory.getWorkingDirectory(this.getCmdRunnerCreator(), targetDir, true);
                SandboxInfo sandbox = null;
                Iterator<SandboxInfo> sandboxes = wd.getSandboxes().iterator();
                while (sandboxes.hasNext()) {
                    sandbox = sandboxes.next();
                    if (!sandbox.isRelatedTo(this.getCmdRunnerCreator(), preferredRoot)) {
                        sandbox = null;
                        continue;
                    }
                    break;
                }
                if (sandbox != null) {
                    sandboxPath = sandbox.getSandboxName();
                }
                return sandboxPath;
            }
        }
        return sandboxPath;
    }

    /**
     * Deferred add without closing the package; dropFile below has the same shape with
     * SIDropCommand.
     */
    private Response addFile(WorkingFile wf) throws APIException {
        SIAddCommand siAdd = new SIAddCommand(this.getCmdRunnerCreator());
        siAdd.setCpid(this.cpid);
        siAdd.setNoimIssueCP(this.noimIssueCP);
        siAdd.setDeferred(true);
        siAdd.setCloseCP(false);
        GenericWFCommandRunner wfAdd = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siAdd);
        return wfAdd.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
    }

    private Response dropFile(WorkingFile wf) throws APIException {
        SIDropCommand siDrop = new SIDropCommand(this.getCmdRunnerCreator());
        siDrop.setCpid(this.cpid);
        siDrop.setNoimIssueCP(this.noimIssueCP);
        siDrop.setDeferred(true);
        siDrop.setCloseCP(false);
        GenericWFCommandRunner wfDrop = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siDrop);
        return wfDrop.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
    }

    /**
     * Deferred rename of the member to the given absolute path, with setRenameFile(true).
     */
    private Response renameFile(WorkingFile wf, String newName) throws APIException {
        SIRenameCommand siRename = new SIRenameCommand(this.getCmdRunnerCreator());
        siRename.setCpid(this.cpid);
        siRename.setNoimIssueCP(this.noimIssueCP);
        siRename.setDeferred(true);
        siRename.setNewName(newName);
        siRename.setRenameFile(true);
        GenericWFCommandRunner wfRename = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siRename);
        return wfRename.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
    }

    /**
     * Deferred move into targetDir and targetSandbox with the working file moved too, passing on
     * allowCreateSubs.
     */
    private Response moveFile(WorkingFile wf, String targetDir, String targetSandbox) throws APIException {
        SIMoveCommand siMove = new SIMoveCommand(this.getCmdRunnerCreator());
        siMove.setCpid(this.cpid);
        siMove.setNoimIssueCP(this.noimIssueCP);
        siMove.setDeferred(true);
        siMove.setAllowCreateSubs(this.allowCreateSubs);
        siMove.setMoveWorking(true);
        siMove.setTargetDir(targetDir);
        siMove.setTargetSandbox(targetSandbox);
        GenericWFCommandRunner wfMove = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siMove);
        return wfMove.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
    }

    /**
     * Lock under cpid without prompting and without a revision.
     */
    private Response lockFile(WorkingFile wf) throws APIException {
        SILockCommand siLock = new SILockCommand(this.getCmdRunnerCreator());
        siLock.setCpid(this.cpid);
        siLock.setNoimIssueCP(this.noimIssueCP);
        siLock.setAllowPrompting(false);
        GenericWFCommandRunner wfLock = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siLock);
        return wfLock.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
    }

    /**
     * java.io.File equality compares abstract pathnames, so the form of the path given here
     * decides the equality checks in execute.
     */
    public void setNewName(String newName) {
        this.newName = new File(newName);
    }
}
