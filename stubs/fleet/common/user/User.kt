// Stands in for Fleet's API: a user.
package fleet.common.user

class UserEntity
