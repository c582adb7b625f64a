/*
 * Serves as the mod's entry point: the constructor runs once when the mod loads and registers
 * client and server config specs under file names built from MOD_ID. It also puts a DeathEvents
 * instance on the Forge game bus and adds setup listeners to the mod bus. Common setup then
 * creates the base directories and queues network registration. The client-setup listener is added
 * only on the client distribution.
 */
package com.telvivan.deathanimations;

import com.telvivan.deathanimations.client.ClientLifecycle;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ServerConfig;
import com.telvivan.deathanimations.network.NetworkHandler;
import com.telvivan.deathanimations.server.DeathEvents;
import com.telvivan.deathanimations.util.FileStructure;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(DeathAnimations.MOD_ID)
public class DeathAnimations {
    public static final String MOD_ID = "deathanimations";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DeathAnimations() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);

        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, MOD_ID + "-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, MOD_ID + "-server.toml");

        MinecraftForge.EVENT_BUS.register(new DeathEvents());

        // On a dedicated server this does nothing, so ClientLifecycle.onClientSetup is only ever
        // registered on a client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> modBus.addListener(ClientLifecycle::onClientSetup));
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        FileStructure.ensureBaseDirs();
        // enqueueWork defers NetworkHandler.register to the main thread after common setup,
        // because this handler itself may run in parallel with other mods' setup.
        event.enqueueWork(NetworkHandler::register);
    }
}
