package fleet.kernel.module

/**
 * Marks code that writes shared entities outside of a saga.
 */
@RequiresOptIn
annotation class SagaUnsafeSharedEntity
