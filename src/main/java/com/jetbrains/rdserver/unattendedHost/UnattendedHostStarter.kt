/*
 * Starts the IDE as an unattended remote-development host. It parses the command line, brings up
 * the host's listening connection, prints and logs the links a client uses, and then either opens
 * the requested project or holds back the welcome frame. Control runs through premain, then start,
 * then openProjectIfNeeded, which calls processExternalCommandLine and turns its CliResult into
 * either a connection hook or a forced exit. Messages and long option names come from
 * decryptString, so an option registered in buildNoLobbyStarterCliOptions and its lookup in
 * processExternalCommandLine must pass the same id, seed and key.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.commandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.ConnectionLinks
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths

internal open class UnattendedHostStarter : IdeStarter() {
  /**
   * Subclasses override this to true, and start then logs a warning that includes
   * commandNameFromExtension.
   */
  protected open val isLegacy: Boolean get() = false
  /**
   * Final, so no subclass can run this starter headless.
   */
  final override val isHeadless: Boolean get() = false

  override fun premain(args: List<String>) {
    // The unattended setup runs before the base class's premain, not after it.
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val key = 100088477946953L
    if (isLegacy) logger.warn(decryptString(-1439917819, 1439923252, key.toInt()) + commandNameFromExtension +
                              decryptString(-1439917818, -1439900759, key.toInt()))

    // The shared starter setup gets defaultPort and the same cliOptions that
    // processExternalCommandLine later parses, and it runs before the base start.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    cs: CoroutineScope,
    publisher: AppLifecycleListener,
  ) {
    val key = 29719144169050L
    // The appFrameCreated notification runs inside a telemetry span.
    span(decryptString(-2029522157, 2029531221, key.toInt())) {
      publisher.appFrameCreated(args)
    }

    // Launched on cs rather than awaited, so usage collection does not delay the command-line
    // processing below.
    cs.launch { LifecycleUsageTriggerCollector.onIdeStart() }

    // A null current directory means relative project paths resolve against the JVM working
    // directory, through ensureAbsolutePath.
    val result = processExternalCommandLine(args, null)

    val link = UnattendedHostManager.getInstance().remoteDevDirectLink()!!

    // The connection hook runs only on success and is bound to the application lifetime, so
    // anything a subclass registers there ends when the application does.
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, tcpLink = link)
    }

    // The result message, such as usage text or a startup failure report, goes to both the log and
    // stdout.
    result.message?.let {
      logger.info(it)
      println(it)
    }
    if (result.exitCode != 0) {
      // Any non-zero code, 1 for bad usage or 3 for a startup failure, shuts the IDE down without
      // confirmation or restart. This is queued on the UI thread after the message has been
      // printed.
      application.invokeLater { application.exit(/*force*/true, /*exitConfirmed*/true, /*restart*/false) }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used when no -p option is given; subclasses may override it with their own port spec.
   */
  open val defaultPort: PortSpec get() = DefaultPorts.DEFAULT

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 131276925653308L

    // Writes the failure between two banner lines on stderr, logs it by kind, and returns exit
    // code 3 with the message and stack trace as the result text.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 36867832056090L
      val startupFailedMessage = e.message
      val stackTrace = e.stackTraceToString()
      val longInfoToLog = decryptString(-167213978, -167183096, reportKey.toInt()) + startupFailedMessage +
                          decryptString(-167213979, -167211231, reportKey.toInt()) + stackTrace
      System.err.println(decryptString(-167213980, 167182793, reportKey.toInt()))
      System.err.println(longInfoToLog)
      System.err.println(decryptString(-167213981, 167184780, reportKey.toInt()))
      logStartupException(e)
      return CliResult(3, longInfoToLog)
    }

    val cliParser = DefaultParser()
    val commandLine = try {
      cliParser.parse(cliOptions, args.toTypedArray())
    }
    catch (ex: ParseException) {
      // An unparsable command line gives exit code 1 together with the usage text.
      return printHelpAndExitWithError(decryptString(1250253943, 1250234235, key.toInt()), cliOptions)
    }

    // This is the first flag-only long option from buildNoLobbyStarterCliOptions. When it is
    // present, the usage is printed and code 1 is returned before any host setup.
    if (commandLine.hasOption(decryptString(1250253942, 1250258376, key.toInt()))) {
      return printHelpAndExitWithError(decryptString(1250253945, 1250259506, key.toInt()), cliOptions)
    }
    logger.info(decryptString(1250253944, 1250255204, key.toInt()))

    val unattendedInstance = UnattendedHostManager.getInstance()

    // -p takes a fixed port, for example "-p 5990" gives FixedPort(5990); without it the port
    // falls back to defaultPort.
    val port = commandLine.getOptionValue('p')?.toInt()?.let { FixedPort(it) } ?: defaultPort

    // -l picks the listen address and is resolved by name; without it the address is null and the
    // choice is left to initUnattendedMode.
    val ipAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Holds the warnings for values that were filled in because their flags were missing;
    // prettyPrintLinks logs them after the links.
    val flagErrors = ArrayList<String>()

    val sshLinkHostOpt = getSshLinkHost(commandLine)
    sshLinkHostOpt.error?.let { flagErrors.add(it) }

    val sshLinkUserOpt = getSshLinkUser(commandLine)
    sshLinkUserOpt.error?.let { flagErrors.add(it) }

    // When the checked option has no integer value, the SSH port defaults to 22 and the reason is
    // queued as a warning.
    val sshLinkPort = if (commandLine.getOptionValue(decryptString(1250253947, -1250245337, key.toInt()))?.toInt() == null) {
      val portError = decryptString(1250253946, 1250231917, key.toInt())
      logger.trace(portError)
      flagErrors.add(portError)
      22
    }
    else {
      commandLine.getOptionValue(decryptString(1250253949, -1250230568, key.toInt()))?.toInt()!!
    }

    // No project is opened when the flag is given or no project path follows the command
    val skipProjectOpening = commandLine.hasOption(decryptString(1250253948, -1250234116, key.toInt())) || commandLine.args.size <= 1

    // More than three positional arguments throw IllegalStateException here. This happens outside
    // every try block, so no exit code is produced for it.
    check(commandLine.args.size <= 3) { decryptString(1250253951, 1250232727, key.toInt()) }

    // The second positional argument is the project path and the third is an optional project
    // link, both made absolute. The first is the command itself.
    val projectPath = commandLine.args.getOrNull(1).ensureAbsolutePath()
    val projectLink = commandLine.args.getOrNull(2).ensureAbsolutePath()

    val connData = try {
      // A failure while starting the host listener is reported as exit code 3 before any link is
      // printed.
      unattendedInstance.initUnattendedMode(ipAddress, port)
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      return reportStartupException(e)
    }
    val processId = ProcessHandle.current().pid()

    // The process id goes to stdout as well as the log, so whoever launched the host can find the
    // process.
    println(decryptString(1250253920, 1250248797, key.toInt()) + processId)
    logger.info(decryptString(1250253923, -1250249259, key.toInt()) + processId)

    logger.info(decryptString(1250253922, -1250240280, key.toInt()) + connData.address.second)

    // The direct link is read only after initUnattendedMode, which comes before it here.
    val nativeLink = unattendedInstance.remoteDevDirectLink()!!
    logger.info(decryptString(1250253924, -1250231792, key.toInt()) + nativeLink)
    val homePath = PathManager.getHomePath()
    logger.info(decryptString(1250253926, -1250240129, key.toInt()) + homePath)

    // HTTP and gateway links need a project path, so without one only the direct link is printed.
    if (projectPath != null) {
      logger.info(decryptString(1250253929, -1250231148, key.toInt()) + projectPath)
      // Host and user fall back to the values chosen by getSshLinkHost and getSshLinkUser when
      // their flags are absent.
      val connectionDetails = SshLinkConnectionDetails(homePath, projectPath, sshLinkHostOpt.value, port = sshLinkPort, sshLinkUserOpt.value)
      val httpLink = RemoteDevProtocolUtil.createHttpUrl(connectionDetails.toParams())
      logger.info(decryptString(1250253928, -1250253205, key.toInt()) + httpLink)
      val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(connectionDetails.toParams())
      logger.info(decryptString(1250253931, -1250249751, key.toInt()) + gatewayLink)

      // The links are stored for other components to read, as well as being printed below.
      ConnectionLinks.getInstance().setLinks(httpLink, gatewayLink)

      prettyPrintLinks(nativeLink, httpLink, gatewayLink, flagErrors)
    }
    else {
      logger.info(decryptString(1250253930, -1250241379, key.toInt()))
      prettyPrintLinks(nativeLink, null, null, flagErrors)
    }

    try {
      // The flag value is read through a method resolved reflectively
      val arguments = ReflectiveCalls.packArguments(decryptString(1250253933, 1250232230, key.toInt()))
      // The method is looked up by numeric id and key; it takes the packed string argument and
      // returns a nullable string.
      val method = ReflectiveCalls.resolveMethod(5915568274996331841L, key)
      val flagValue = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // The reflection wrapper is unwrapped, so reportStartupException logs and classifies the
        // real cause.
        throw e.targetException
      }
      if (UnattendedHostManager.toBooleanWithNumerics(flagValue) == true) {
        // A modal dialog is shown and waited for when the flag reads as true, so project opening
        // below stays blocked until the user closes it.
        application.invokeAndWait {
          val dialogKey = 40556220014548L
          MessagesService.getInstance().showMessageDialog(
            null,
            message = decryptString(-1156164945, -1156160152, dialogKey.toInt()),
            title = decryptString(-1156164946, -1156169331, dialogKey.toInt()),
            options = arrayOf(decryptString(-1156164948, 1156176791, dialogKey.toInt())),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      if (skipProjectOpening || projectPath == null) {
        // With no project to open, the welcome frame is postponed instead of shown.
        application.invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
      }
      else {
        // Status renewal starts before the project opens.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()

        val project = unattendedInstance.openProject(projectPath)
        // The project link may be null when only a path was given.
        project.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)
        logger.info(decryptString(1250253932, 1250254449, key.toInt()) + projectPath +
                    decryptString(1250253935, -1250259324, key.toInt()) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Empty by default. openProjectIfNeeded calls it once, after a successful command line, with the
   * direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}


  /**
   * An explicit option value is returned with no error. Otherwise sshHostAddress is tried, and on
   * success a warning is recorded noting that the value was filled in.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 116839987392379L
    var host: String? = commandLine.getOptionValue(decryptString(-302931436, -302926816, key.toInt()))
    if (host != null) return OptionWithError(host)

    var error: String? = null
    try {
      host = sshHostAddress
      error = decryptString(-302931435, 302922987, key.toInt()) + host + decryptString(-302931438, 302920026, key.toInt())
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      // An IllegalStateException only logs a warning and leaves error null, so nothing is added to
      // flagErrors.
      logger.warn(decryptString(-302931437, -302914823, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-302931440, 302932216, key.toInt()), e)
    }
    // When both sources fail, a fixed fallback string is used, so value is never null.
    return OptionWithError(host ?: decryptString(-302931439, 302911533, key.toInt()), error)
  }

  /**
   * Works like getSshLinkHost, but takes its fallback from userName.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 49699409741407L
    var user: String? = commandLine.getOptionValue(decryptString(-1951806662, 1951798959, key.toInt()))
    if (user != null) return OptionWithError(user)

    var error: String? = null
    try {
      user = userName
      error = decryptString(-1951806661, -1951806659, key.toInt()) + user + decryptString(-1951806664, -1951818523, key.toInt())
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-1951806663, -1951817120, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-1951806658, 1951798164, key.toInt()), e)
    }
    return OptionWithError(user ?: decryptString(-1951806657, 1951796445, key.toInt()), error)
  }

  private fun logStartupException(t: Throwable) {
    val key = 12379058475219L
    // Cancellation and control-flow exceptions are logged with a message only, leaving their stack
    // trace out. Cancellation is checked first so that it gets its own message.
    if (t is ProcessCanceledException) {
      logger.error(decryptString(962731440, -962755851, key.toInt()))
      return
    }
    if (t is ControlFlowException) {
      logger.error(decryptString(962731441, -962751288, key.toInt()))
      return
    }
    logger.error(decryptString(962731438, 962752697, key.toInt()), t)
  }

  companion object {
    private const val RENEW_TIMEOUT = 300_000L // 5 minutes in ms

    /**
     * A shared, mutable array that starts with four empty slots.
     */
    @JvmStatic
    var forwardedPorts: Array<ForwardedPortUiData?>? = arrayOfNulls(4)

    /**
     * The low byte of an entry's first character selects the shift used by decryptString; the
     * table has 256 entries, so that lookup always stays in range.
     */
    private val substitutionTable = intArrayOf(
      113, 71, 65, 19, 4, 240, 248, 134, 139, 48,
      250, 21, 211, 35, 20, 84, 189, 135, 129, 49,
      220, 204, 198, 175, 140, 252, 123, 191, 47, 59,
      236, 57, 172, 99, 58, 29, 12, 254, 222, 197,
      206, 52, 230, 83, 26, 111, 231, 183, 55, 187,
      130, 63, 112, 137, 76, 243, 117, 186, 216, 6,
      251, 181, 114, 62, 221, 116, 46, 208, 167, 152,
      188, 229, 32, 0, 131, 107, 238, 179, 61, 42,
      25, 119, 237, 127, 5, 169, 233, 205, 209, 142,
      81, 245, 67, 226, 85, 143, 70, 93, 40, 157,
      153, 68, 170, 247, 16, 176, 110, 56, 196, 24,
      90, 255, 94, 128, 75, 13, 8, 146, 158, 109,
      156, 218, 171, 154, 147, 159, 173, 108, 66, 249,
      14, 95, 92, 202, 10, 98, 78, 228, 2, 207,
      155, 74, 224, 223, 79, 41, 15, 97, 148, 34,
      166, 234, 120, 82, 38, 164, 44, 87, 192, 253,
      101, 88, 136, 190, 39, 203, 118, 86, 185, 145,
      23, 125, 37, 160, 214, 36, 138, 150, 60, 69,
      227, 194, 31, 132, 27, 235, 33, 174, 215, 28,
      225, 193, 80, 105, 199, 244, 100, 104, 177, 210,
      182, 200, 18, 73, 106, 9, 201, 53, 163, 43,
      219, 7, 144, 149, 51, 151, 213, 89, 102, 239,
      133, 54, 30, 17, 3, 178, 246, 11, 168, 161,
      122, 195, 242, 232, 212, 217, 91, 180, 115, 162,
      64, 124, 22, 241, 165, 184, 121, 141, 103, 77,
      72, 45, 96, 126, 1, 50,
    )

    /**
     * The companion initializers run in declaration order. The tables and cache must come before
     * cliPrefix, canonicalCommandName and cliOptions, which call decryptString while initializing.
     */
    private val stringTable: Array<String?> = decodeStringTable()
    /**
     * Has the same size as stringTable, so each decoded index is computed at most once per slot.
     */
    private val stringCache = arrayOfNulls<String>(59)

    @JvmField
    val cliPrefix: String = decryptString(403405585, -403406630, 83760855610981L.toInt())
    @JvmField
    val canonicalCommandName: String = decryptString(403405586, 403384959, 83760855610981L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * The common remote options, the port and address to listen on, and every option the starter reads.
     */
    private fun buildNoLobbyStarterCliOptions(): Options {
      val key = 131276925653308L
      // The common remote options come first, followed by the port, address and every long option
      // that the starter methods look up.
      val options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()
      options.addOption(Option.builder("p").hasArg().build())
      options.addOption(Option.builder("l").hasArg().build())
      // Each id, seed and key here must match the lookup in processExternalCommandLine,
      // getSshLinkHost or getSshLinkUser, or the option will never be found.
      options.addOption(Option.builder().longOpt(decryptString(1250253942, 1250258376, key.toInt())).build())
      options.addOption(Option.builder().longOpt(decryptString(1250253948, -1250234116, key.toInt())).build())
      options.addOption(Option.builder().longOpt(decryptString(1250253947, -1250245337, key.toInt())).hasArg().build())
      options.addOption(Option.builder().longOpt(decryptString(1250253949, -1250230568, key.toInt())).hasArg().build())
      options.addOption(Option.builder().longOpt(decryptString(-302931436, -302926816, 116839987392379L.toInt())).hasArg().build())
      options.addOption(Option.builder().longOpt(decryptString(-1951806662, 1951798959, 49699409741407L.toInt())).hasArg().build())
      return options
    }

    /**
     * Prints [message] and the usage of [options], and fails the command line.
     */
    private fun printHelpAndExitWithError(message: String, options: Options): CliResult {
      // Despite the name, nothing exits here. The returned code 1 makes openProjectIfNeeded shut
      // the application down.
      System.err.println(message)
      HelpFormatter().printHelp(cliPrefix, options)
      return CliResult(1, message)
    }

    /**
     * Prints the links there are, and the errors as warnings.
     */
    private fun prettyPrintLinks(nativeLink: String?, httpLink: String?, gatewayLink: String?, errors: List<String>) {
      // Absent links are dropped and the rest are printed one per line; errors are only logged as
      // warnings, not printed.
      listOfNotNull(nativeLink, httpLink, gatewayLink).forEach(::println)
      errors.forEach(logger::warn)
    }

    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      // A relative path resolves against the process working directory. For example, "proj"
      // started from /home/u gives /home/u/proj.
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Splits the packed string data into length-prefixed chunks and unmasks each of them
    private fun decodeStringTable(): Array<String?> {
      val mask = intArrayOf(111, 67, 40, 81, 58, 45, 18)
      val table = arrayOfNulls<String>(59)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 4
      var position = -1
      var key = 45
      var lastPart = false
      // After each chunk, position points at a character that holds the next chunk's length, and
      // the pre-increment skips it. Each character is XORed with key xor mask[i % 7].
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // When the first segment runs out, decoding switches to the second, with key 117 and a
        // first chunk length of 43. The loop stops once that segment also runs out.
        if (lastPart) break
        data = ""
        length = data.length
        chunkLength = 43
        position = -1
        key = 117
        lastPart = true
      }
      return table
    }

    // Decodes one entry of the string table on first use and caches it
    private fun decryptString(id: Int, seed: Int, mask: Int): String {
      // The index must fall below 59. Callers pass triples chosen so that id xor mask xor 0xd4d
      // lands in a table slot.
      val index = (id xor mask xor 0xd4d) and 0xffff
      if (stringCache[index] == null) {
        val chars = stringTable[index]!!.toCharArray()
        val shift = substitutionTable[chars[0].code and 0xff]
        val mixed = seed xor mask
        // The low byte of seed xor mask seeds even positions and the next byte seeds odd
        // positions, each reduced by the shift modulo 256. For example, mixed 0x1234 with shift
        // 0x20 gives evenKey 0x14 and oddKey 0x12-0x20+256=0xF2.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key rotates its byte right by 3 and mixes in the character just decoded, so
            // characters must be decoded in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cache fills lazily. Concurrent first calls may both decode the entry, and both store
        // the same interned result.
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }
  }
}
