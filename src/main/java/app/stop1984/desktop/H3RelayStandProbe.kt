/*
 * Relays one command to the VPN service pipe and saves the raw JSON reply. main takes exactly
 * three arguments: a command name, a profile path and an absolute output path. h3StandRelayRequest
 * maps the command to a request with a fixed id. The reply is decoded against that id before the
 * unchanged text is written to the output path as UTF-8.
 */
package app.stop1984.desktop

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.VpnServiceIpcV3
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.routing.RoutingPolicy

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
    require(args.size == 3) { "H3 stand relay arguments rejected" }
    val command = args[0]
    val profilePath = args[1]
    val outputPath = Path.of(args[2])
    // Rejecting relative paths keeps the output location independent of the working directory.
    require(outputPath.isAbsolute) { "H3 stand relay output path rejected" }

    val request = h3StandRelayRequest(command = command, profilePath = profilePath)
    val responseJson = WindowsVpnServiceV3PipeClient().send(request).getOrThrow()
    // Validates the response before it is written out.
    VpnServiceIpcV3.decodeResponse(responseJson, request.requestId)
    Files.writeString(outputPath, responseJson, StandardCharsets.UTF_8)
}

/**
 * Only the connect command reads profilePath, so the other commands ignore it. Unknown names throw
 * IllegalStateException.
 */
fun h3StandRelayRequest(
    command: String,
    profilePath: String
): IpcV3Request =
    when (command) {
        "capabilities" -> VpnServiceIpcV3.managedTargetExecutionCapabilitiesRequest(
            requestId = "h3-stand-capabilities"
        )

        "status" -> VpnServiceIpcV3.statusRequest(requestId = "h3-stand-status")
        "version" -> VpnServiceIpcV3.versionRequest(requestId = "h3-stand-version")
        "disconnect" -> VpnServiceIpcV3.disconnectRequest(requestId = "h3-stand-disconnect")
        "connect" -> {
            // Trimming drops surrounding whitespace, such as a trailing newline in the file,
            // before the URI is parsed.
            val uri = Files.readString(Path.of(profilePath), StandardCharsets.UTF_8).trim()
            val parse = ProfileCodec.parseUri(uri)
            check(parse is ProfileParseResult.Success) { "H3 stand profile rejected" }
            val intent = parse.profile.toTypedLaunchIntent(
                origin = ProfileOrigin.USER_LOCAL,
                routingPolicy = RoutingPolicy()
            )
            // A null intent stops the relay before any request reaches the pipe.
            checkNotNull(intent) { "H3 stand transport rejected" }
            VpnServiceIpcV3.connectUserLocalRequest(
                requestId = "h3-stand-connect",
                transport = intent.transport,
                profile = intent.profile,
                localPolicy = intent.localPolicy
            )
        }

        else -> error("H3 stand relay command rejected")
    }
