/*
 * Moves the pending work on a set of working files into the change package held in cpid, or out to
 * no change package when cpid is null. execute sorts each file once into per-operation lists, then
 * runs the phases in a fixed order. First, deferred entries are relocated through
 * SIMoveCPEntryCommand. Then pending operations are reverted, locks removed, and drops, adds and
 * locks redone under the target package. Each phase returns null or a Response, and the first
 * Response carrying an APIException ends the run. localSandboxCache persists across calls on the
 * same instance.
 */
package com.oblevan.api.commands;

import com.oblevan.api.CmdRunnerCreator;
import com.oblevan.api.Option;
import com.oblevan.api.OptionList;
import com.oblevan.api.commands.ide.SandboxInfo;
import com.oblevan.api.commands.ide.WorkingFile;
import com.oblevan.api.commands.ide.WorkingFileList;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class WFTrackMoveToChangePackage
extends WFTrackCommandBase {
    /**
     * Entry-type prefixes for the selection strings built in
     * convertWorkingFileToSIMoveCPEntrySelection; each already ends in ":deferred", so it fills
     * the first two colon-separated fields of the selection.
     */
    private static final String CPENTRYTYPE_EXCLUSIVE_LOCK = "exclusivelock:deferred";
    private static final String CPENTRYTYPE_NONEXCLUSIVE_LOCK = "nonexclusivelock:deferred";
    private static final String CPENTRYTYPE_RENAME = "rename:deferred";
    private static final String CPENTRYTYPE_MOVE = "movemember:deferred";
    private static final String CPENTRYTYPE_ADD = "add:deferred";
    private static final String CPENTRYTYPE_DROP = "drop:deferred";
    /**
     * Sandbox lookups keyed by sandbox file, filled while selections are built so files sharing a
     * member sandbox fetch its SandboxInfo once; it is never cleared, so entries live as long as
     * this command object.
     */
    private Map<File, SandboxInfo> localSandboxCache = new HashMap<>();

    WFTrackMoveToChangePackage(CmdRunnerCreator session) throws APIException {
        super(session);
    }

    @Override
    protected Response execute(WorkingFileList workingFiles) throws APIException {
        WorkingFileList toBeReverted = new WorkingFileList();
        WorkingFileList toBeAdded = new WorkingFileList();
        WorkingFileList toBeDropped = new WorkingFileList();
        WorkingFileList toBeMoved = new WorkingFileList();
        WorkingFileList toBeUnlocked = new WorkingFileList();
        WorkingFileList toBeLocked = new WorkingFileList();
        WorkingFileList addsToBeMoved = new WorkingFileList();
        WorkingFileList dropsToBeMoved = new WorkingFileList();
        WorkingFileList movesToBeMoved = new WorkingFileList();
        WorkingFileList renamesToBeMoved = new WorkingFileList();
        WorkingFileList nonExclusiveLocksToBeMoved = new WorkingFileList();
        WorkingFileList exclusiveLocksToBeMoved = new WorkingFileList();
        // A missing target becomes ":none", which both the skip test and the choice between entry
        // moves and revert-and-redo compare against.
        if (this.cpid == null) {
            this.cpid = ":none";
        }
        Iterator<WorkingFile> it = workingFiles.iterator();
        while (it.hasNext()) {
            WorkingFile wf = it.next();
            // Files already in the target package need nothing.
            if (this.cpid.equals(wf.getWorkingCpidOrNone())) continue;
            // An uncontrolled file that exists locally is simply added under the target package.
            if (!wf.isControlled() && wf.getFile().exists()) {
                toBeAdded.add(wf);
                continue;
            }
            // With a real target and a valid, non-null source package the deferred entries
            // themselves are relocated; one file can land in several lists, e.g. a renamed file
            // that is also exclusively locked goes to both renamesToBeMoved and
            // exclusiveLocksToBeMoved.
            if (!":none".equals(this.cpid) && wf.isChangePackageValid() && !wf.isNullCP()) {
                if (wf.isAdded()) {
                    addsToBeMoved.add(wf);
                }
                if (wf.isDropped()) {
                    dropsToBeMoved.add(wf);
                }
                if (wf.isMoved()) {
                    movesToBeMoved.add(wf);
                }
                if (wf.isRenamed()) {
                    renamesToBeMoved.add(wf);
                }
                // The continue keeps an exclusively locked file out of the non-exclusive lock
                // list.
                if (wf.isExclusiveLockByMe()) {
                    exclusiveLocksToBeMoved.add(wf);
                    continue;
                }
                if (wf.isLockedByMe()) {
                    nonExclusiveLocksToBeMoved.add(wf);
                }
                continue;
            }
            // Otherwise the pending operation is undone and redone under the target: a deferred
            // add is reverted then re-added, and a missing or dropped file is reverted then
            // dropped again.
            if (wf.isAdded()) {
                toBeReverted.add(wf);
                toBeAdded.add(wf);
            }
            if (!wf.getFile().exists() || wf.isDropped()) {
                toBeReverted.add(wf);
                toBeDropped.add(wf);
            }
            // Pending moves and renames cannot be redone this way, so the whole call fails before
            // any phase has run.
            if (wf.isMoved() || wf.isRenamed()) {
                throw new APIException("INVALID_MOVE_TO_CP_OPERATION");
            }
            // A lock of mine is released here and, unless the file is dropped, taken again
            // together with any modified file in lockFiles.
            if (wf.isLockedByMe()) {
                toBeUnlocked.add(wf);
            }
            if (!wf.isDropped() && (wf.isModified() || wf.isLockedByMe())) {
                toBeLocked.add(wf);
            }
        }
        // Entries are relocated before reverts, and reverts and unlocks happen before the drop,
        // add and lock that recreate the work; each phase returns null when its list is empty.
        Response r = this.moveAdds(addsToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveDrops(dropsToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveMoves(movesToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveRenames(renamesToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveExclusiveLocks(exclusiveLocksToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveNonExclusiveLocks(nonExclusiveLocksToBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.revertDeferred(toBeReverted);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.unlockFiles(toBeUnlocked);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.dropFiles(toBeDropped);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.addFiles(toBeAdded);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.moveFiles(toBeMoved);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        r = this.lockFiles(toBeLocked);
        if (r != null && r.getAPIException() != null) {
            return r;
        }
        // null means every phase succeeded or had nothing to do.
        return null;
    }

    /**
     * Builds the selection type:deferred:project:devpath:member:revision for one file. For
     * example, with a project path of c:\p\project.pj, no dev path, member src/A.java and no
     * working revision, an add yields add:deferred:c\:/p/project.pj::src/A.java:1.1.
     */
    private final String convertWorkingFileToSIMoveCPEntrySelection(CmdRunnerCreator session, String cpEntryType, WorkingFile wf) throws APIException {
        StringBuffer sb = new StringBuffer(cpEntryType);
        sb.append(":");
        SandboxInfo sandbox;
        // When the file's own sandbox is its member sandbox, that SandboxInfo is used and cached;
        // otherwise the member sandbox is looked up in the cache and fetched from the session on a
        // miss.
        if (wf.getMemberSandbox().equals(wf.getSandboxFile())) {
            sandbox = wf.getSandboxInfo();
            this.localSandboxCache.put(sandbox.getSandboxFile(), sandbox);
        } else {
            sandbox = this.localSandboxCache.get(wf.getMemberSandbox());
            if (sandbox == null) {
                sandbox = SandboxInfo.getSandboxInfo(session, wf.getMemberSandbox());
                this.localSandboxCache.put(sandbox.getSandboxFile(), sandbox);
            }
        }
        // Lock entries name the referred project, all other entries the sandbox's project;
        // backslashes become forward slashes before colons are escaped.
        StringBuffer closestProject = !cpEntryType.equals(CPENTRYTYPE_EXCLUSIVE_LOCK) && !cpEntryType.equals(CPENTRYTYPE_NONEXCLUSIVE_LOCK) ? new StringBuffer(sandbox.getProject().replace('\\', '/')) : new StringBuffer(sandbox.getReferredProject().replace('\\', '/'));
        // escape every ':' in the project path with a backslash
        int i = closestProject.indexOf(":");
        while (i != -1) {
            closestProject.insert(i, "\\");
            // After the insert at i the colon sits at i + 1, so the search resumes at i + 2 to
            // avoid escaping the same colon again.
            i = closestProject.indexOf(":", i + 2);
        }
        sb.append(closestProject.toString());
        sb.append(":");
        // The dev path comes from the file's own sandbox even when the project came from the
        // member sandbox; null gives an empty field.
        sb.append(wf.getSandboxInfo().getDevPath() == null ? "" : wf.getSandboxInfo().getDevPath());
        sb.append(":");
        sb.append(wf.getMemberNameRelative());
        sb.append(":");
        // A file with no working revision is addressed as 1.1.
        sb.append(wf.getWorkingRev() == null ? "1.1" : wf.getWorkingRev());
        return sb.toString();
    }

    /**
     * Issues one SIMoveCPEntryCommand per file, moving the entry from the file's current package
     * to cpid with the same shared options; files outside their sandbox directory are skipped.
     * Every command runs before any response is inspected, so a failure on one file does not stop
     * later files, and the first failed response in file order is returned.
     */
    private final Response executeSIMoveCPEntry(String cpEntryType, WorkingFileList workingFilesToBeMoved) throws APIException {
        if (workingFilesToBeMoved.isEmpty()) {
            return null;
        }
        CmdRunnerCreator session = this.getCmdRunnerCreator();
        OptionList options = new OptionList();
        options.add(new Option("moveEntriesEnclosingDeferred"));
        options.add(new Option("noConfirmCascade"));
        Iterator<WorkingFile> i = workingFilesToBeMoved.iterator();
        List<Response> responses = new ArrayList<Response>();
        while (i.hasNext()) {
            WorkingFile wf = i.next();
            if (!wf.isInSandboxDir()) continue;
            SIMoveCPEntryCommand siMoveCPEntry = new SIMoveCPEntryCommand(wf.getWorkingCpid(), this.cpid, this.noimIssueCP, session);
            siMoveCPEntry.addOptionList(options);
            responses.add(siMoveCPEntry.execute(this.convertWorkingFileToSIMoveCPEntrySelection(session, cpEntryType, wf), this.interactive));
        }
        Response r = null;
        int j = 0;
        while (j < responses.size()) {
            r = responses.get(j);
            if (r != null && r.getAPIException() != null) {
                return r;
            }
            ++j;
        }
        return null;
    }

    /**
     * These wrappers only bind an entry type; execute calls them in the order adds, drops, moves,
     * renames, exclusive locks, non-exclusive locks.
     */
    private final Response moveExclusiveLocks(WorkingFileList exclusiveLocksToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_EXCLUSIVE_LOCK, exclusiveLocksToBeMoved);
    }

    private final Response moveNonExclusiveLocks(WorkingFileList nonExclusiveLocksToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_NONEXCLUSIVE_LOCK, nonExclusiveLocksToBeMoved);
    }

    private final Response moveRenames(WorkingFileList renamesToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_RENAME, renamesToBeMoved);
    }

    private final Response moveMoves(WorkingFileList movesToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_MOVE, movesToBeMoved);
    }

    private final Response moveAdds(WorkingFileList addsToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_ADD, addsToBeMoved);
    }

    private final Response moveDrops(WorkingFileList dropsToBeMoved) throws APIException {
        return this.executeSIMoveCPEntry(CPENTRYTYPE_DROP, dropsToBeMoved);
    }

    /**
     * Hands the files, passed through update, to WFTrackDeletedFile under the target package. A
     * si.CPPolicy exception counts as success once the local copies are deleted; any other
     * exception propagates.
     */
    private Response dropFiles(WorkingFileList toBeDropped) throws APIException {
        if (toBeDropped.isEmpty()) {
            return null;
        }
        WFTrackDeletedFile wfDeleted = new WFTrackDeletedFile(this.getCmdRunnerCreator());
        wfDeleted.setCpid(this.cpid);
        wfDeleted.setNoimIssueCP(this.noimIssueCP);
        try {
            return wfDeleted.execute(this.update(toBeDropped), this.interactive);
        }
        catch (APIException ex) {
            if (ex.getExceptionId().equals("si.CPPolicy")) {
                for (WorkingFile file : toBeDropped.getList()) {
                    file.getFile().delete();
                }
                return null;
            }
            throw ex;
        }
    }

    /**
     * Re-adds files through WFTrackNewFile under the target package, passing on the preferred
     * root; a si.CPPolicy exception is swallowed and reported as success.
     */
    private Response addFiles(WorkingFileList toBeAdded) throws APIException {
        if (toBeAdded.isEmpty()) {
            return null;
        }
        WFTrackNewFile wfNew = new WFTrackNewFile(this.getCmdRunnerCreator());
        wfNew.setCpid(this.cpid);
        wfNew.setNoimIssueCP(this.noimIssueCP);
        wfNew.setPreferredRoot(this.getPreferredRoot());
        try {
            return wfNew.execute(this.update(toBeAdded), this.interactive);
        }
        catch (APIException ex) {
            if (ex.getExceptionId().equals("si.CPPolicy")) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Runs WFTrackMovedFile on each file alone, with the file's own absolute path as the new name,
     * and stops at the first response carrying an exception; otherwise the last response is
     * returned.
     */
    private Response moveFiles(WorkingFileList toBeMoved) throws APIException {
        if (toBeMoved.isEmpty()) {
            return null;
        }
        Response response = null;
        Iterator<WorkingFile> it = toBeMoved.iterator();
        while (it.hasNext()) {
            WorkingFile wf = it.next();
            WFTrackMovedFile wfMoved = new WFTrackMovedFile(this.getCmdRunnerCreator());
            wfMoved.setCpid(this.cpid);
            wfMoved.setNoimIssueCP(this.noimIssueCP);
            wfMoved.setPreferredRoot(this.getPreferredRoot());
            wfMoved.setNewName(wf.getFile().getAbsolutePath());
            response = wfMoved.execute(new WorkingFileList(new WorkingFile[]{wf}), this.interactive);
            if (response == null || response.getAPIException() == null) continue;
            return response;
        }
        return response;
    }

    /**
     * Removes my locks through SIUnlockCommand with the remove action; no cpid is set on this
     * command.
     */
    private Response unlockFiles(WorkingFileList toBeUnlocked) throws APIException {
        if (toBeUnlocked.isEmpty()) {
            return null;
        }
        SIUnlockCommand siUnlock = new SIUnlockCommand(this.getCmdRunnerCreator());
        siUnlock.setAction("remove");
        GenericWFCommandRunner wfUnlock = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siUnlock);
        return wfUnlock.execute(toBeUnlocked, this.interactive);
    }

    /**
     * Splits the files by revision: those whose memberRev is null or equal to workingRev are
     * locked together, the rest one by one at their working revision; the first of those locks
     * whose response carries an exception ends the call with that response. For example,
     * workingRev 1.3 with memberRev 1.5 is out of date and gets a lock on 1.3.
     */
    private Response lockFiles(WorkingFileList toBeLocked) throws APIException {
        if (toBeLocked.isEmpty()) {
            return null;
        }
        List<WorkingFile> outOfDate = new ArrayList<WorkingFile>();
        List<WorkingFile> upToDate = new ArrayList<WorkingFile>(toBeLocked.getList());
        Iterator<WorkingFile> it = upToDate.iterator();
        while (it.hasNext()) {
            WorkingFile wf = it.next();
            String workingRev = wf.getField("workingRev").getValueAsString();
            String memberRev = wf.getField("memberRev").getValueAsString();
            if (memberRev == null || memberRev.equals(workingRev)) continue;
            outOfDate.add(wf);
            // Removal goes through the iterator so the copied list can shrink while it is walked.
            it.remove();
        }
        it = outOfDate.iterator();
        while (it.hasNext()) {
            WorkingFile wf = it.next();
            String workingRev = wf.getField("workingRev").getValueAsString();
            Response response = this.lockFile(wf, workingRev);
            if (response != null && response.getAPIException() != null) {
                return response;
            }
        }
        if (upToDate.isEmpty()) {
            return null;
        }
        SILockCommand siLock = new SILockCommand(this.getCmdRunnerCreator());
        siLock.setCpid(this.cpid);
        siLock.setNoimIssueCP(this.noimIssueCP);
        // Prompting is off so locking runs unattended; a si.CPPolicy exception is treated as
        // success.
        siLock.setAllowPrompting(false);
        GenericWFCommandRunner wfLock = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siLock);
        try {
            WorkingFile[] wfArray = new WorkingFile[upToDate.size()];
            return wfLock.execute(new WorkingFileList(upToDate.toArray(wfArray)), this.interactive);
        }
        catch (APIException ex) {
            if (ex.getExceptionId().equals("si.CPPolicy")) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Locks one file at an explicit revision under the target package; a null file is a no-op and
     * si.CPPolicy is swallowed as in lockFiles.
     */
    private Response lockFile(WorkingFile wf, String workingRev) throws APIException {
        if (wf == null) {
            return null;
        }
        SILockCommand siLock = new SILockCommand(this.getCmdRunnerCreator());
        siLock.setCpid(this.cpid);
        siLock.setNoimIssueCP(this.noimIssueCP);
        siLock.setAllowPrompting(false);
        siLock.setRevision(workingRev);
        GenericWFCommandRunner wfLock = new GenericWFCommandRunner(this.getCmdRunnerCreator(), siLock);
        try {
            WorkingFileList toBeLocked = new WorkingFileList();
            toBeLocked.add(wf);
            return wfLock.execute(toBeLocked, this.interactive);
        }
        catch (APIException ex) {
            if (ex.getExceptionId().equals("si.CPPolicy")) {
                return null;
            }
            throw ex;
        }
    }
}
