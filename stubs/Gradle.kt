// Stand-in for Gradle's command line, which can't be had here. It runs a build through the real
// Gradle 8.11.1 project model that ProjectBuilder gives, doing the host's part and no more.
package stubs

import java.io.File
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskOutputsInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder

/** `gradle -p DIR TASK...` */
fun main(args: Array<String>) {
  val dir = File(args[args.indexOf("-p") + 1]).absoluteFile
  val tasks = args.filterIndexed { index, arg -> arg != "-p" && args.getOrNull(index - 1) != "-p" }
  try {
    val project = evaluate(dir)
    val done = mutableSetOf<Task>()
    tasks.forEach { run(project.tasks.getByName(it), done) }
  } catch (failure: Throwable) {
    System.err.println("FAILURE: Build failed with an exception.\n\n* What went wrong:")
    generateSequence(failure) { it.cause }.forEach { System.err.println(it.message) }
    exitProcess(1)
  }
  println("BUILD SUCCESSFUL")
  exitProcess(0)
}

/** Builds the project of [dir], applies its build.gradle, then runs the afterEvaluate step. */
fun evaluate(dir: File): Project {
  val project = ProjectBuilder.builder()
    .withProjectDir(dir)
    .withName(dir.name)
    .withGradleUserHomeDir(dir.resolve("build/userHome"))
    .build()
  project.apply(mapOf("from" to dir.resolve("build.gradle")))
  (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
  return project
}

/** Runs [task] after the tasks it depends on, each once. */
fun run(task: Task, done: MutableSet<Task>) {
  if (!done.add(task)) return
  task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach { run(it, done) }
  println("> Task ${task.path}")
  if (task is JavaCompile) {
    compile(task)
    return
  }
  task.outputs.files.forEach { it.parentFile.mkdirs() }
  (task.outputs as TaskOutputsInternal).setPreviousOutputFiles(task.project.files())
  task.actions.forEach { it.execute(task) }
}

/** JavaCompile needs Gradle's executor, so the JDK's compiler does its work. */
private fun compile(task: JavaCompile) {
  val sources = task.source.files.map { it.path }
  if (sources.isEmpty()) return
  val output = task.destinationDirectory.get().asFile
  output.mkdirs()
  val options = listOf("-d", output.path, "-cp", task.classpath.asPath)
  if (ToolProvider.getSystemJavaCompiler().run(null, null, null, *(options + sources).toTypedArray()) != 0) {
    throw IllegalStateException("Compilation failed; see the compiler error output for details.")
  }
}
