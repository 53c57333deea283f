/*
 * Exposes the bundleName property reference of LoadedBarrelEntity under a standalone name.
 */
package fleet.kernel.module

internal val LoadedBarrelBundleName = LoadedBarrelEntity::bundleName
