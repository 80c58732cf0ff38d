package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender (the project sends through the networking classes instead). */
public interface PacketSender {
}
