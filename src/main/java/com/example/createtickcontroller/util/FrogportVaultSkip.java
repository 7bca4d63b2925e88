package com.example.createtickcontroller.util;

import com.example.createtickcontroller.mixindiag.CombinedInvWrapperAccessor;
import com.example.createtickcontroller.mixindiag.VersionedInventoryWrapperInnerAccessor;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;
import com.simibubi.create.foundation.utility.SameSizeCombinedInvWrapper;

import java.lang.reflect.Modifier;

import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/**
 * Reconnaît les vaults dont l'inventaire n'est qu'un assemblage de
 * {@link ItemStackHandler} simples, pour le skip des frogports.
 */
public final class FrogportVaultSkip {

  private FrogportVaultSkip() {}

  /** Compteurs de diagnostic du skip. */
  public static final StripedCounter SKIPPED = new StripedCounter();
  public static final StripedCounter ARMED = new StripedCounter();
  public static final StripedCounter NOT_VAULT = new StripedCounter();

  /**
   * Vrai pour {@link ItemStackHandler} lui-même, ou pour une sous-classe directe qui ne
   * déclare aucune méthode d'instance autre que {@code onContentsChanged}. Mis en cache
   * par classe.
   */
  private static final ClassValue<Boolean> PLAIN_PART = new ClassValue<>() {
    @Override
    protected Boolean computeValue(Class<?> type) {
      if (type == ItemStackHandler.class) return true;
      // Only direct subclasses qualify. A subclass of a subclass is false even if it declares
      // nothing.
      if (type.getSuperclass() != ItemStackHandler.class) return false;
      for (var m : type.getDeclaredMethods()) {
        // Constructors are not returned here. Synthetic, bridge and static methods do not override
        // instance behaviour, so they are ignored.
        if (m.isSynthetic() || m.isBridge() || Modifier.isStatic(m.getModifiers())) continue;
        if (!m.getName().equals("onContentsChanged")) return false;
      }
      return true;
    }
  };

  /**
   * {@code true} si le handler est exactement un {@link VersionedInventoryWrapper} dont
   * {@code inner} est exactement un CombinedInvWrapper ou SameSizeCombinedInvWrapper, avec
   * au moins une part et uniquement des plain parts. Toute erreur donne {@code false}.
   */
  public static boolean isPlainVault(IItemHandler handler) {
    // Exact class comparison: any subclass of VersionedInventoryWrapper is rejected.
    if (handler == null || handler.getClass() != VersionedInventoryWrapper.class) return false;
    if (!(handler instanceof VersionedInventoryWrapperInnerAccessor acc)) return false;
    try {
      IItemHandlerModifiable inner = acc.createTickController$inner();
      if (inner == null) return false;
      Class<?> cc = inner.getClass();
      // Exact classes again, so a subclass of either combined wrapper is not treated as plain.
      if (cc != CombinedInvWrapper.class && cc != SameSizeCombinedInvWrapper.class) return false;
      if (!(inner instanceof CombinedInvWrapperAccessor ia)) return false;
      IItemHandlerModifiable[] parts = ia.createTickController$parts();
      // A wrapper with no parts is not a plain vault.
      if (parts == null || parts.length == 0) return false;
      for (IItemHandlerModifiable p : parts) {
        if (p == null || !PLAIN_PART.get(p.getClass())) return false;
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }
}
