package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.mixin.ChunkMapAccessor;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Compte, par réseau logistique, les liens enregistrés mais absents de
 * {@code getAllPresent} (chunk en mémoire qui ne tourne pas), pour que les jauges de ce
 * réseau attendent au lieu de recommander ({@code factoryGaugeFrozenLinkWait}).
 */
public final class FrozenLinkGuard {

  private FrozenLinkGuard() {}

  /** Liens enregistrés, indexés par réseau. */
  private static final Map<UUID, Set<LogisticallyLinkedBehaviour>> LINKS_BY_NET =
      new ConcurrentHashMap<>();

  /** Position d'un lien gelé, pour le diagnostic. */
  private record Spot(ResourceKey<Level> dim, BlockPos pos) {}

  /** Un comptage pour un réseau, valable tout le tick où il a été calculé. */
  private record Entry(int tick, int frozen, List<Spot> spots) {}

  private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();

  /** Passages d'un réseau de zéro à au moins un lien gelé. */
  public static final AtomicLong FREEZES = new AtomicLong();

  /** Inscriptions périmées retirées pendant le comptage. */
  public static final AtomicLong STALE = new AtomicLong();

  private static volatile boolean errorLogged = false;

  /** Inscrit le lien au réseau dont il porte l'adresse ; renvoie cette adresse. */
  public static UUID register(LogisticallyLinkedBehaviour b) {
    UUID freq = b.freqId;
    // A link with no address is not registered. The null returned here makes a later unregister a
    // no-op.
    if (freq == null) return null;
    // Sets are backed by ConcurrentHashMap, so frozenCount can remove entries while iterating and
    // other threads can register meanwhile.
    LINKS_BY_NET.computeIfAbsent(freq, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(b);
    return freq;
  }

  /** Désinscrit le lien ; {@code registeredFreq} est l'adresse renvoyée par {@link #register}. */
  public static void unregister(LogisticallyLinkedBehaviour b, UUID registeredFreq) {
    if (registeredFreq == null) return;
    Set<LogisticallyLinkedBehaviour> set = LINKS_BY_NET.get(registeredFreq);
    // The two-argument remove drops the key only if it still maps to this same set.
    if (set != null && set.remove(b) && set.isEmpty()) LINKS_BY_NET.remove(registeredFreq, set);
  }

  public static void clear() {
    LINKS_BY_NET.clear();
    CACHE.clear();
  }

  /**
   * Nombre de liens de ce réseau gelés hors de portée. {@code 0} si la protection est
   * inactive, sans serveur, hors du thread serveur ou sans inscription. Le résultat est
   * mis en cache pour le tick ; en cas d'erreur, le dernier comptage connu est rendu.
   */
  public static int frozenCount(UUID network) {
    if (!TickControllerConfig.factoryGaugeFrozenLinkWait || network == null) return 0;
    Set<LogisticallyLinkedBehaviour> regs = LINKS_BY_NET.get(network);
    // With no registrations the cached count is dropped, so reportLine stops showing this network.
    if (regs == null || regs.isEmpty()) {
      CACHE.remove(network);
      return 0;
    }
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server == null) return 0;
    int tick = server.getTickCount();
    Entry cached = CACHE.get(network);
    // The cache is read before the thread check, so off-thread callers get this tick's count if
    // the server thread already computed it, otherwise 0.
    if (cached != null && cached.tick == tick) return cached.frozen;
    // chunkMap n'est lu que sur le thread serveur
    if (!server.isSameThread()) return 0;
    try {
      Collection<LogisticallyLinkedBehaviour> reachables =
          LogisticallyLinkedBehaviour.getAllPresent(network, false);
      Set<LogisticallyLinkedBehaviour> reachable =
          Collections.newSetFromMap(new IdentityHashMap<>(reachables.size() * 2 + 1));
      reachable.addAll(reachables);
      int frozen = 0;
      List<Spot> spots = null;
      for (LogisticallyLinkedBehaviour b : regs) {
        if (b.blockEntity.isRemoved() || b.blockEntity.isChunkUnloaded()) continue;
        // adresse actuelle : un lien passé sur un autre réseau ne compte pas
        if (!network.equals(b.freqId)) continue;
        // Links at full redstone power (15) never count as frozen.
        if (b.redstonePower == 15) continue;
        if (reachable.contains(b)) continue;
        ServerLevel level = liveLevelOf(server, b);
        if (level == null) {
          // monde disparu, chunk absent ou BE remplacé : l'inscription est périmée
          regs.remove(b);
          STALE.incrementAndGet();
          continue;
        }
        frozen++;
        // au plus 20 positions gardées pour le diagnostic
        if (spots == null) spots = new ArrayList<>(2);
        if (spots.size() < 20) spots.add(new Spot(level.dimension(), b.getPos()));
      }
      // Counts only a transition from zero (or no previous entry) to at least one frozen link, not
      // every frozen tick.
      if (frozen > 0 && (cached == null || cached.frozen == 0)) FREEZES.incrementAndGet();
      CACHE.put(network, new Entry(tick, frozen, spots == null ? List.of() : List.copyOf(spots)));
      return frozen;
    } catch (RuntimeException e) {
      // Logged once per process; clear() does not reset this flag.
      if (!errorLogged) {
        errorLogged = true;
        CreateTickController.LOGGER.warn(
            "[CTC] factoryGaugeFrozenLinkWait: check failed, Create's own count is used for this tick", e);
      }
      // on se rabat sur le dernier comptage connu
      return cached != null ? cached.frozen : 0;
    }
  }

  /**
   * Le niveau du lien si son monde est toujours celui du serveur et que son BE est
   * exactement celui de son chunk chargé ; sinon {@code null}.
   */
  private static ServerLevel liveLevelOf(MinecraftServer server, LogisticallyLinkedBehaviour b) {
    BlockEntity be = b.blockEntity;
    if (!(be.getLevel() instanceof ServerLevel level)) return null;
    // un monde remplacé rend une autre instance
    if (server.getLevel(level.dimension()) != level) return null;
    BlockPos pos = b.getPos();
    ChunkHolder holder = ((ChunkMapAccessor) level.getChunkSource().chunkMap)
        .createTickController$getVisibleChunkMap().get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    if (holder == null) return null;
    ChunkAccess chunk = holder.getLatestChunk();
    if (!(chunk instanceof LevelChunk levelChunk)) return null;
    // A different BE at the same position means the link's BE was replaced.
    return levelChunk.getBlockEntities().get(pos) == be ? level : null;
  }

  /** Ligne de diagnostic : réseaux gelés dans les 100 derniers ticks, avec leurs positions. */
  public static String reportLine() {
    if (!TickControllerConfig.factoryGaugeFrozenLinkWait) {
      return "liens hors de portée (chunk en mémoire qui ne tourne pas) : "
          + "protection désactivée (backoff.factoryGaugeFrozenLinkWait)";
    }
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // Without a server, now is 0, so only entries from ticks -100 to 0 are listed.
    int now = server == null ? 0 : server.getTickCount();
    int nets = 0, links = 0;
    StringBuilder ex = new StringBuilder();
    for (Map.Entry<UUID, Entry> e : CACHE.entrySet()) {
      Entry v = e.getValue();
      // Keeps entries from the last 100 ticks. Example: now = 500 keeps tick 400 and skips 399. A
      // tick above now (counter reset) is skipped.
      if (v.frozen <= 0 || v.tick > now || now - v.tick > 100) continue;
      nets++;
      links += v.frozen;
      // Only the first 8 characters of the UUID are shown.
      ex.append("\n    réseau ").append(e.getKey().toString(), 0, 8).append(" : ").append(v.frozen).append(" lien(s)");
      for (Spot s : v.spots) {
        ex.append(" | ").append(s.dim().location()).append(' ')
            .append(s.pos().getX()).append(' ')
            .append(s.pos().getY()).append(' ')
            .append(s.pos().getZ());
      }
      if (v.frozen > v.spots.size()) ex.append(" | ...");
    }
    return "liens hors de portée (chunk en mémoire qui ne tourne pas) : " + nets + " réseau(x), "
        + links + " lien(s) ; leurs jauges attendent au lieu de recommander"
        + " | mises en attente depuis le démarrage : " + FREEZES.get()
        + " | inscriptions périmées retirées : " + STALE.get() + ex;
  }
}
