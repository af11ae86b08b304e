/*
 * Prepares the IDE to run as an unattended remote-development host, in two phases. premain decides
 * a new-UI value from an explicit setting or a marker file in the config directory, overrides the
 * UI for this session when that value differs from the current one, and switches unattended mode
 * on. start then makes several reflective configuration calls, stores the overridden UI on the EDT
 * if premain asked for it, parses the port and listen-address options, records restart arguments,
 * initializes the host and prints its direct link. The needsToStoreNewUiInStart flag is the only
 * state the two phases share, so it matters only when premain runs before start. All literal text
 * comes from decryptString, which decodes entries of a table filled by the init block.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
    private val logger = logger<UnattendedStarterUtil>()
    /**
     * premain sets this only when the chosen new-UI value differs from ExperimentalUI.isNewUI().
     * start reads it to decide whether to run ThemeListActivity on the EDT.
     */
    private var needsToStoreNewUiInStart = false

    /**
     * Works out a three-state result: true or false from the explicit value, true when the marker
     * file is absent, otherwise null, which leaves the UI unchanged. Whatever the result, it ends
     * by turning unattended mode on.
     */
    internal fun premain() {
        val seed = 20064161917316L
        UnattendedHostRemoteControlHandler.flags()
        // Packs the arguments and resolves a static method through ReflectiveCalls. The call's
        // result is read as a nullable String.
        val lookupArgs = ReflectiveCalls.packArguments(decryptString(1925312049, -1925292221, seed.toInt()))
        val lookup = ReflectiveCalls.resolveMethod(7683201831698251257L, seed)
        val explicitValue = try {
            lookup.invoke(null, *lookupArgs) as String?
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // An explicit value wins; without one the new UI is enabled only when the marker file is missing
        val shouldBeEnabled = UnattendedHostManager.toBooleanWithNumerics(explicitValue)?.also {
            // A non-null result from toBooleanWithNumerics is logged and used as is. A null result
            // falls through to the marker-file check.
            logger.info(decryptString(1925312048, -1925297203, seed.toInt()) + it + decryptString(1925312051, -1925314455, seed.toInt()))
        } ?: run {
            val nioPath =
                PathManager.getConfigDir().resolve(decryptString(1925312050, 1925288077, seed.toInt()))
            val markerMissing = !Files.exists(nioPath)
            if (markerMissing) {
                logger.info(decryptString(1925312052, 1925305086, seed.toInt()))
                return@run true
            }

            // When the marker file exists and there is no explicit value, the result is null and
            // no override happens.
            return@run null
        }

        shouldBeEnabled?.let {
            // Overrides only on a real change. For example, if the wanted value is true and
            // isNewUI() is false, it overrides and sets the flag. If the two are equal, nothing
            // changes and the flag stays false.
            if (it != ExperimentalUI.isNewUI()) {
                NewUiValue.overrideNewUiForOneRemDevSession(it)
                needsToStoreNewUiInStart = true
            }
        }

        UnattendedHostManager.getInstance().setUnattendedMode(true)
    }
    
    /**
     * Applies the initial configuration for the unattended mode.
     */
    private fun setupInitialConfiguration() {
        val seed = 134574867169618L
        UnattendedHostRemoteControlHandler.flags()
        logger.info(decryptString(-656881951, 656884997, seed.toInt()))

        // The first reflective call runs only when shouldTrustAllProjects holds. The two calls
        // after it always run, in this order.
        if (UnattendedHostManager.shouldTrustAllProjects) {
            val trustArgs = ReflectiveCalls.packArguments(
                decryptString(-656881952, -656893488, seed.toInt()),
                decryptString(-656881937, -656868259, seed.toInt())
            )
            val trustMethod = ReflectiveCalls.resolveMethod(4915554492751680889L, seed)
            try {
                trustMethod.invoke(null, *trustArgs)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        val firstArgs = ReflectiveCalls.packArguments(
            decryptString(-656881938, -656867771, seed.toInt()),
            decryptString(-656881939, 656882930, seed.toInt())
        )
        // All three resolveMethod calls pass the same id and seed. Only the packed argument pairs
        // differ.
        val firstMethod = ReflectiveCalls.resolveMethod(4915554492751680889L, seed)
        try {
            firstMethod.invoke(null, *firstArgs)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

        val secondArgs = ReflectiveCalls.packArguments(
            decryptString(-656881940, 656892275, seed.toInt()),
            decryptString(-656881941, 656891212, seed.toInt())
        )
        val secondMethod = ReflectiveCalls.resolveMethod(4915554492751680889L, seed)
        try {
            secondMethod.invoke(null, *secondArgs)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * Parses with stopAtNonOption set to true. Parsing stops at the first token it does not
     * recognize, and that token and everything after it stay in cmd.args. The result is therefore
     * the input with the recognized options and their values removed.
     */
    internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
        val cmd = DefaultParser().parse(buildCommonRemoteModeCliOptions(), args.toTypedArray(), true)
        return cmd.args
    }

    /**
     * The order matters. Configuration runs first, then the path check, then the UI store, then
     * option parsing. The host is initialized only after the restart arguments are recorded.
     */
    internal suspend fun start(defaultPort: PortSpec, args: List<String>, overrideOptionSet: Options? = null) {
        val seed = 96012064240967L
        UnattendedHostRemoteControlHandler.flags()
        // In a headless environment, icons are activated with a null argument before any
        // configuration runs.
        if (application.isHeadlessEnvironment) {
            IconManager.activate(null)
        }

        // Configure everything needed for the unattended mode
        setupInitialConfiguration()

        CustomInstallPathHelper.checkPath()

        // The new UI value was overridden in premain, so it has to be stored on the EDT
        if (needsToStoreNewUiInStart) {
            // Runs on the EDT with ModalityState.any(), so the deferred start is not held back by
            // an open modal dialog.
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                ThemeListActivity().startDeferred()
            }
        }

        // An overrideOptionSet replaces the default options entirely. It is not merged with them.
        val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()

        // With the default options, unknown tokens end parsing and are kept. With an override set,
        // stopAtNonOption is false, so Commons CLI throws on an unrecognized option.
        val cmd = DefaultParser().parse(options, args.toTypedArray(), /* stopAtNonOption = */ overrideOptionSet == null)
        // A value given as 5990 becomes FixedPort(5990). A non-numeric value makes toInt throw
        // NumberFormatException. With no value, defaultPort is kept.
        val port = cmd.getOptionValue('p')?.toInt()?.let { FixedPort(it) } ?: defaultPort
        // getByName accepts a host name or a literal address. With no value, listenTo stays null
        // and is passed to initUnattendedMode as null.
        val listenTo = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // Starts with one fixed entry. The listen address and the port are then appended as
        // flag/value pairs, in that order, and the whole list goes to Restarter.setMainAppArgs.
        val appArgs = mutableListOf(
            decryptString(1929655010, 1929662545, seed.toInt()),
        )
        // Appends the raw option text, not the resolved InetAddress or FixedPort, so the values
        // are kept exactly as they were given.
        cmd.getOptionValue('l')?.let { appArgs.addAll(listOf(decryptString(1929655011, -1929649730, seed.toInt()), it)) }
        cmd.getOptionValue('p')?.let { appArgs.addAll(listOf(decryptString(1929655008, -1929648057, seed.toInt()), it)) }
        Restarter.setMainAppArgs(appArgs)

        // Initialize remote dev right away
        UnattendedHostManager.getInstance().initUnattendedMode(listenTo, port)

        // Display connection details
        val direct = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
        // The same link goes to standard output and to the log, each with its own prefix.
        println(decryptString(1929655009, -1929663188, seed.toInt()) + direct)
        logger.info(decryptString(1929655014, 1929660938, seed.toInt()) + direct)
    }

    /**
     * Builds a new Options on each call with two long-only options, each taking one argument, both
     * created with an empty short name. Since nothing is shared between calls, a caller that
     * changes the returned set affects no other caller.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options {
        val seed = 134989301486657L
        return with(Options()) {
            addOption(
                Option.builder("")
                    .longOpt(decryptString(1520604130, 1520606541, seed.toInt()))
                    .desc(decryptString(1520604131, -1520609084, seed.toInt()))
                    .hasArg().argName(decryptString(1520604140, 1520630277, seed.toInt()))
                    .build()
            )
            addOption(
                Option.builder("")
                    .longOpt(decryptString(1520604141, 1520623541, seed.toInt()))
                    .desc(decryptString(1520604142, -1520617899, seed.toInt()))
                    .hasArg().argName(decryptString(1520604143, 1520607158, seed.toInt()))
                    .build()
            )
            // with returns its last expression, so returning this yields the populated Options.
            this
        }
    }

    /**
     * Holds 29 slots. The init block fills them in order across both blobs, and decryptString
     * reads them by index.
     */
    private val encryptedStrings = arrayOfNulls<String>(29)

    // Splits the two length-prefixed blobs into the first-stage string table
    init {
        // Each entry is preceded by a character whose code gives that entry's length, except the
        // first, whose length is preset to 25. pos starts at -1 so that the pos += 1 at the top of
        // the loop lands on 0 for the first entry. Later, that increment skips the length
        // character.
        var i = 0
        var pos = -1
        var data = ""
        var len = 25
        var key = 65
        var lastBlob = false
        while (true) {
            pos += 1
            val ca = data.substring(pos, pos + len).toCharArray()
            for (ci in ca.indices) {
                // The per-position constant repeats every 7 characters and is XORed with the blob
                // key. For example, position 9 gives 9 % 7 = 2, so the constant is 1, and with key
                // 65 the mask is 65 xor 1 = 64.
                val ky = when (ci % 7) {
                    0 -> 91
                    1 -> 70
                    2 -> 1
                    3 -> 78
                    4 -> 125
                    5 -> 92
                    else -> 24
                }
                ca[ci] = (ca[ci].code xor (key xor ky)).toChar()
            }
            encryptedStrings[i++] = String(ca).intern()
            pos += len
            // When pos passes the end of the current blob, decoding switches once to the second
            // blob, with key 37 and a first length of 4. The loop ends only after the second blob
            // is used up. i keeps counting across both, so the second blob's entries come after
            // the first's.
            if (pos < data.length) {
                len = data[pos].code
            } else if (!lastBlob) {
                data = ""
                len = 4
                pos = -1
                key = 37
                lastBlob = true
            } else {
                break
            }
        }
    }

    /**
     * A cache parallel to encryptedStrings, using the same index. A null slot means that entry has
     * not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(29)

    // Decodes a table entry on first use and caches it
    private fun decryptString(ord: Int, kl: Int, ct: Int): String {
        // The index comes from XORing ord, ct and a constant, then keeping the low 16 bits. It
        // must fall in 0..28, or the array access throws.
        val idx = (ord xor ct xor 0xffff87b5.toInt()) and 0xffff
        if (decryptedStrings[idx] == null) {
            val ca = encryptedStrings[idx]!!.toCharArray()
            // Picks the starting key k0 from the low byte of the entry's first character through a
            // fixed 256-entry lookup.
            val k0 = when (ca[0].code and 0xff) {
                0 -> 137
                1 -> 72
                2 -> 201
                3 -> 50
                4 -> 174
                5 -> 187
                6 -> 234
                7 -> 101
                8 -> 46
                9 -> 142
                10 -> 79
                11 -> 156
                12 -> 153
                13 -> 189
                14 -> 162
                15 -> 9
                16 -> 146
                17 -> 107
                18 -> 207
                19 -> 53
                20 -> 242
                21 -> 200
                22 -> 19
                23 -> 219
                24 -> 76
                25 -> 176
                26 -> 206
                27 -> 2
                28 -> 88
                29 -> 160
                30 -> 193
                31 -> 129
                32 -> 35
                33 -> 227
                34 -> 86
                35 -> 18
                36 -> 199
                37 -> 112
                38 -> 34
                39 -> 105
                40 -> 92
                41 -> 241
                42 -> 244
                43 -> 58
                44 -> 47
                45 -> 145
                46 -> 108
                47 -> 203
                48 -> 158
                49 -> 4
                50 -> 48
                51 -> 247
                52 -> 54
                53 -> 161
                54 -> 205
                55 -> 183
                56 -> 99
                57 -> 3
                58 -> 70
                59 -> 150
                60 -> 204
                61 -> 157
                62 -> 37
                63 -> 31
                64 -> 96
                65 -> 140
                66 -> 155
                67 -> 182
                68 -> 32
                69 -> 165
                70 -> 208
                71 -> 29
                72 -> 136
                73 -> 1
                74 -> 122
                75 -> 28
                76 -> 42
                77 -> 236
                78 -> 214
                79 -> 5
                80 -> 213
                81 -> 51
                82 -> 123
                83 -> 224
                84 -> 104
                85 -> 192
                86 -> 170
                87 -> 148
                88 -> 128
                89 -> 78
                90 -> 172
                91 -> 113
                92 -> 127
                93 -> 40
                94 -> 97
                95 -> 39
                96 -> 246
                97 -> 209
                98 -> 83
                99 -> 38
                100 -> 61
                101 -> 194
                102 -> 135
                103 -> 166
                104 -> 180
                105 -> 252
                106 -> 21
                107 -> 12
                108 -> 220
                109 -> 177
                110 -> 10
                111 -> 217
                112 -> 138
                113 -> 179
                114 -> 75
                115 -> 62
                116 -> 251
                117 -> 25
                118 -> 238
                119 -> 225
                120 -> 196
                121 -> 232
                122 -> 80
                123 -> 52
                124 -> 87
                125 -> 26
                126 -> 77
                127 -> 248
                128 -> 55
                129 -> 33
                130 -> 121
                131 -> 218
                132 -> 243
                133 -> 198
                134 -> 144
                135 -> 20
                136 -> 230
                137 -> 254
                138 -> 89
                139 -> 16
                140 -> 141
                141 -> 17
                142 -> 36
                143 -> 64
                144 -> 11
                145 -> 210
                146 -> 6
                147 -> 23
                148 -> 68
                149 -> 63
                150 -> 132
                151 -> 143
                152 -> 67
                153 -> 185
                154 -> 169
                155 -> 66
                156 -> 191
                157 -> 59
                158 -> 164
                159 -> 81
                160 -> 115
                161 -> 0
                162 -> 233
                163 -> 184
                164 -> 44
                165 -> 139
                166 -> 149
                167 -> 94
                168 -> 111
                169 -> 98
                170 -> 56
                171 -> 245
                172 -> 117
                173 -> 7
                174 -> 255
                175 -> 73
                176 -> 239
                177 -> 8
                178 -> 71
                179 -> 91
                180 -> 95
                181 -> 195
                182 -> 30
                183 -> 45
                184 -> 100
                185 -> 41
                186 -> 27
                187 -> 190
                188 -> 211
                189 -> 69
                190 -> 93
                191 -> 215
                192 -> 57
                193 -> 118
                194 -> 197
                195 -> 106
                196 -> 124
                197 -> 175
                198 -> 14
                199 -> 130
                200 -> 43
                201 -> 90
                202 -> 60
                203 -> 235
                204 -> 223
                205 -> 171
                206 -> 167
                207 -> 110
                208 -> 237
                209 -> 159
                210 -> 49
                211 -> 109
                212 -> 186
                213 -> 168
                214 -> 173
                215 -> 163
                216 -> 114
                217 -> 24
                218 -> 221
                219 -> 178
                220 -> 65
                221 -> 134
                222 -> 222
                223 -> 152
                224 -> 226
                225 -> 102
                226 -> 249
                227 -> 120
                228 -> 253
                229 -> 22
                230 -> 202
                231 -> 85
                232 -> 133
                233 -> 188
                234 -> 103
                235 -> 212
                236 -> 119
                237 -> 147
                238 -> 126
                239 -> 125
                240 -> 154
                241 -> 240
                242 -> 228
                243 -> 82
                244 -> 131
                245 -> 15
                246 -> 181
                247 -> 250
                248 -> 231
                249 -> 216
                250 -> 229
                251 -> 84
                252 -> 74
                253 -> 151
                254 -> 13
                else -> 116
            }
            // k1 and k2 are the low and high bytes of kl xor ct, each minus k0 and wrapped into
            // 0..255. For example, with mixed = 0x1234 and k0 = 0x20, k1 = 0x34 - 0x20 = 0x14, and
            // k2 = 0x12 - 0x20 = -14, which becomes 242.
            val mixed = kl xor ct
            var k1 = (mixed and 0xff) - k0
            if (k1 < 0) { k1 += 256 }
            var k2 = ((mixed and 0xffff) ushr 8) - k0
            if (k2 < 0) { k2 += 256 }
            // Characters at even positions use k1 and characters at odd positions use k2. After
            // each character, its key is rotated right by 3 within 8 bits and XORed with the
            // decoded character. Each result therefore depends on all earlier characters of the
            // same parity.
            for (i in ca.indices) {
                if (i % 2 == 0) {
                    ca[i] = (ca[i].code xor k1).toChar()
                    k1 = ((k1 ushr 3 or (k1 shl 5)) xor ca[i].code) and 0xff
                } else {
                    ca[i] = (ca[i].code xor k2).toChar()
                    k2 = ((k2 ushr 3 or (k2 shl 5)) xor ca[i].code) and 0xff
                }
            }
            // Interned and cached, so later calls with the same index return the stored instance
            // without decoding again.
            decryptedStrings[idx] = String(ca).intern()
        }
        return decryptedStrings[idx]!!
    }
}
