// Stands in for Fleet's API: documentation of a completion item.
package fleet.protocol.code.documentation

class Documentation
