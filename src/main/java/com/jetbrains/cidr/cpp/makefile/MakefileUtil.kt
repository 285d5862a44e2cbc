/*
 * Detects Makefile projects by file name, links a directory as an external Makefile project, and
 * reports start and finish progress events for Makefile tasks to an external-system listener.
 * reportEventStart makes a random event id and a task descriptor, sends a start event, and returns
 * them packed in EventData. reportEventFinish must get that same EventData, so the finish event
 * reuses the id and descriptor and its result runs from the start event's time to now. Settings
 * are read from MakefileSettings, and linking initializes the project's MakefileWorkspace before
 * it hands the new settings to the external-system linker.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.DefaultOperationResult
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptor
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.text.DateFormatUtil
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.makefile.io.fileNameMatches
import com.jetbrains.cidr.cpp.makefile.io.isDirectory
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object MakefileUtil {

    /**
     * Maps the virtual file to a java.io.File and applies the same name check.
     */
    fun isMakefile(file: VirtualFile): Boolean {
        val ioFile = VfsUtil.virtualToIoFile(file)
        return isMakefile(ioFile)
    }

    /**
     * Only the last path component is compared, and the file contents are never read, so a path
     * such as build/Makefile is accepted by its name Makefile.
     */
    fun isMakefile(file: File): Boolean {
        return !file.isDirectory && MAKEFILE_NAMES_SET.contains(file.name)
    }

    /**
     * True as soon as one linked Makefile project settings entry exists; nothing on disk is
     * checked.
     */
    fun isMakefileProject(project: Project): Boolean {
        return linkedProjectSettings(project).isNotEmpty()
    }

    /**
     * Each call gets a fresh id of the form prefix:UUID, so two starts with the same prefix stay
     * distinct. The prefix also picks the bundle key prefix.task.display.name and the descriptor
     * hint config-prefix.
     */
    fun reportEventStart(eventPrefix: String,
                         taskId: ExternalSystemTaskId,
                         listener: ExternalSystemTaskNotificationListener): EventData {
        val eventId = "$eventPrefix:${UUID.randomUUID()}"
        val taskDescriptor = TaskOperationDescriptorImpl(MakefileBundle.message("$eventPrefix.task.display.name"),
                                                         System.currentTimeMillis(),
                                                         "config-$eventPrefix")
        val startEvent = ExternalSystemStartEventImpl(eventId, null, taskDescriptor)
        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, startEvent))
        // Guarded so the timestamp is only formatted when debug logging is on.
        if (MakefileLog.LOG.isDebugEnabled) {
            MakefileLog.LOG.debug("Makefile $eventPrefix started at: ${DateFormatUtil.formatTimeWithSeconds(
                    taskDescriptor.eventTime)} id: $eventId")
        }
        return EventData(eventPrefix, eventId, taskDescriptor, startEvent)
    }

    /**
     * Closes the operation begun by reportEventStart; the finish event carries the id and
     * descriptor from startEventData so the listener can pair it with its start.
     */
    fun reportEventFinish(fail: Boolean,
                          startEventData: EventData,
                          taskId: ExternalSystemTaskId,
                          listener: ExternalSystemTaskNotificationListener) {
        val eventResult: DefaultOperationResult
        // Both kinds of result start at the start event's time and end now, so the reported span
        // covers the whole operation; a failure carries an empty failure list.
        if (fail) {
            eventResult = FailureResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), emptyList())
        }
        else {
            eventResult = SuccessResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), true)
        }
        val finishEvent = ExternalSystemFinishEventImpl(startEventData.id, null, startEventData.descriptor, eventResult)
        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, finishEvent))
        if (MakefileLog.LOG.isDebugEnabled) {
            // trimMargin strips everything up to each '|', so the message logs as two lines: the
            // finish time with the id, then success or failure.
            MakefileLog.LOG.debug("""
          |Makefile ${startEventData.prefix} finished at: ${DateFormatUtil.formatTimeWithSeconds(
                    eventResult.endTime)} id: ${startEventData.id}
          |result: ${if (eventResult is SuccessResultImpl) "success" else "failure"}
        """.trimMargin())
        }
    }

    /**
     * Returns every Makefile project linked in this IDE project, empty when none is linked.
     */
    fun linkedProjectSettings(project: Project): Collection<MakefileProjectSettings> {
        return MakefileSettings.getInstance(project).linkedProjectsSettings
    }

    /**
     * The nullable result lets callers handle a path that has no linked settings.
     */
    fun linkedProjectSettings(project: Project, projectPath: String): MakefileProjectSettings? {
        return MakefileSettings.getInstance(project).getLinkedProjectSettings(projectPath)
    }

    /**
     * Builds a new facade on each call, with projectPath defaulting to null.
     */
    fun linkedFacade(project: Project, projectPath: String? = null) = MakefileSettingsFacade(project, projectPath)

    fun linkMakefileProject(project: Project, projectPath: VirtualFile) {
        val settings = MakefileProjectSettings.default()
        settings.externalProjectPath = projectPath.path
        // Outside unit tests the external-project data is marked to be stored externally; tests
        // skip this step.
        if (!ApplicationManager.getApplication().isUnitTestMode) {
            ExternalProjectsManagerImpl.getInstance(project).setStoreExternally(true)
        }
        MakefileLog.LOG.info("Opening Makefile \"${project.name}\" project")
        // Only logs the outcome, at debug level through CompDBLog rather than MakefileLog, and
        // does not affect linking.
        val resultListener = Consumer<Boolean> { result ->
            CompDBLog.LOG.debug("Opening Makefile \"${project.name}\" project ${if (result) "finished successfully!" else "failed!"}")
        }
        // The workspace is initialized with the project directory before the external-system link
        // starts.
        MakefileWorkspace.getInstance(project).initialize(VfsUtilCore.virtualToIoFile(projectPath))
        // Unit tests link modally and synchronously, so the result is ready when the call returns;
        // otherwise linking runs in the background and this method returns first.
        ExternalSystemUtil.linkExternalProject(ID, settings, project, resultListener, false,
                                               if (ApplicationManager.getApplication().isUnitTestMode)
                                                   ProgressExecutionMode.MODAL_SYNC
                                               else ProgressExecutionMode.IN_BACKGROUND_ASYNC)
    }

    /**
     * Carries what reportEventFinish needs from reportEventStart: the prefix for logging, the
     * event id, the descriptor, and the start event whose time begins the result.
     */
    data class EventData(val prefix: String,
                         val id: String,
                         val descriptor: TaskOperationDescriptor,
                         val startEvent: ExternalSystemStartEvent<out TaskOperationDescriptor>)
}

/**
 * External-system id passed to the linker above; its display name comes from the bundle.
 */
val ID = ProjectSystemId("Makefile", MakefileBundle.message("external.system.name"))

/**
 * The set and the regex below are both derived from this list, so they stay consistent.
 */
val MAKEFILE_NAMES = listOf("GNUmakefile", "makefile", "Makefile")
val MAKEFILE_NAMES_SET = CollectionFactory.createFilePathSet(MAKEFILE_NAMES)
/**
 * An unanchored alternation such as (?:GNUmakefile|makefile|Makefile); whether a whole name must
 * match is left to fileNameMatches.
 */
val MAKEFILE_NAME_PATTERN = "(?:${MAKEFILE_NAMES.joinToString("|")})".toRegex()

/**
 * True if the directory directly holds at least one non-directory entry whose name matches, and
 * subdirectories are not searched. Only the first entry is requested, use closes the stream, and a
 * path that is not a readable directory makes newDirectoryStream throw.
 */
fun Path.isMakefileDirectory() =
    Files.newDirectoryStream(this) { !it.isDirectory() && it.fileNameMatches(MAKEFILE_NAME_PATTERN) }.use {
        it.iterator().hasNext()
    }
