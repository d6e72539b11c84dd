text 修女：原来我一直被黑暗控制着……谢谢你，玩家。这块魔法石送给你。
give B魔法石
close
halt
