/*
 * Models a binary decision tree whose inner nodes branch on a Symbol and whose leaves hold Double
 * values. Nodes can be renumbered and flattened into a list for printing.
 */
package com.zalralio.predictor.polys

import com.zalralio.predictor.Term.Symbol

sealed trait TreeNode {

  def id: Int

  def setId(newId: Int): TreeNode

  def print: String

  def toList: List[TreeNode]

}

case class TreeTerm(id: Int, branchOn: Symbol, whenP: TreeNode, when0: TreeNode) extends TreeNode {

  /**
   * Children appear only by their ids, so the text is meaningful only after setId has numbered the
   * whole tree.
   */
  def print: String = s"node $id: ${branchOn.strRep}, 1->${whenP.id} 0->${when0.id}"

  // Children are renumbered heap-style: 2n for the 1-branch, 2n + 1 for the 0-branch
  override def setId(newId: Int): TreeNode = this.copy(
    id = newId,
    whenP = whenP.setId(newId * 2),
    when0 = when0.setId(newId * 2 + 1)
  )

  /**
   * Flattens in pre-order: this node first, then the whole 1-branch, then the whole 0-branch.
   */
  override def toList: List[TreeNode] = List(this) ++ whenP.toList ++ when0.toList

}

case class TreeLeaf(id: Int, term: Double) extends TreeNode {
  
  def print: String = s"node $id: leaf value: $term"

  override def toList: List[TreeNode] = List(this)

  override def setId(newId: Int): TreeNode = this.copy(id = newId)

}
