package app.suppress

/** What ThrowableSuppressor.newBuilder hands out; the suppressors pick the kind by SDK. */
interface SuppressionBuilder

open class DefaultSuppressionBuilder : SuppressionBuilder

class ModernSuppressionBuilder : DefaultSuppressionBuilder()
