package fleet.kernel.module
