/*
 * Registers a client-only "deathanim debug" command. When run, it rescans media and prints one
 * translated status line each for the playback mode, the selected media, whether its frames folder
 * and video file exist, whether FFmpeg is installed and the controller state. An FFmpeg error line
 * appears between those last two when one applies.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.io.MediaScanner;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "deathanimations", value = Dist.CLIENT)
public class DebugClientCommands {
    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("deathanim")
            .then(Commands.m_82127_("debug").executes(ctx -> {
                MediaScanner.refresh();

                // Both paths stay null when nothing is selected, which makes the two existence
                // lines report false; a value such as "None" is still resolved like any other
                // name.
                Path framesFolder = ClientConfig.selectedMedia != null ? FileStructure.framesDir(ClientConfig.selectedMedia) : null;
                Path videoFile = ClientConfig.selectedMedia != null ? FileStructure.videosDir().resolve(ClientConfig.selectedMedia) : null;
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.mode_use_frames", ClientConfig.modeUseFrames), false);
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.selected_media", ClientConfig.selectedMedia), false);
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.frames_dir_exists", framesFolder != null && Files.isDirectory(framesFolder)), false);
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.video_exists", videoFile != null && Files.isRegularFile(videoFile)), false);
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.ffmpeg_installed", FfmpegManager.isInstalled()), false);
                // The error line is added only when FFmpeg is not installed and an error has been
                // recorded.
                if (!FfmpegManager.isInstalled() && FfmpegManager.getLastError() != null) {
                    ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.ffmpeg_error", FfmpegManager.getLastError()), false);
                }
                ctx.getSource().m_288197_(() -> Component.m_237110_("deathanimations.debug.state", DeathAnimationController.get().getState()), false);
                // Returns 1, the success count Brigadier expects, after all lines have been sent.
                return 1;
            })));
    }
}
